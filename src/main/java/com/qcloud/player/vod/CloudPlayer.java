/*
 * Exposes video playback to a web page as a module. openNewPlayer hands a URL to
 * CloudPlayerActivity, while openPlayer inflates a player window and places it over the current
 * page at the requested position and size. The module keeps one window and one player at a time in
 * its fields, along with the last x, y, w, h, so the full-screen toggle can switch between a
 * full-size landscape layout and the stored layout in portrait. Player errors and unsupported file
 * suffixes appear in a modal dialog, and buffering appears in a toast that replaces the previous
 * one rather than stacking. onClean releases the current player.
 */
package com.qcloud.player.vod;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.qcload.playersdk.ui.UiChangeInterface;
import com.tencent.qcload.playersdk.ui.VideoRootFrame;
import com.tencent.qcload.playersdk.util.PlayerListener;
import com.tencent.qcload.playersdk.util.VideoInfo;
import com.tencent.qcload.playersdk.util.VideoInfo.VideoType;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudPlayer extends UZModule {

	/**
	 * Inflated window that holds the player and the placeholder image; openPlayer replaces it on
	 * each call.
	 */
	private View playerWin;
	private VideoRootFrame player;
	/**
	 * At most one toast is tracked; every new toast cancels this one first, so messages replace
	 * each other instead of queueing.
	 */
	private Toast toast;
	/**
	 * 替代播放器首帧等待时的黑屏
	 */
	private ImageView playerImage;

	/**
	 * Geometry from the last openPlayer call, after the zero substitutions; getLayoutParams reuses
	 * it to restore the window when leaving full screen.
	 */
	private int x, y, w, h;

	private AlertDialog.Builder mAlert;


	public CloudPlayer(UZWebView webView) {
		super(webView);
	}

	@UzJavascriptMethod
	public void jsmethod_openNewPlayer(UZModuleContext moduleContext) {
		// Only videoUrl is forwarded, under the same key that the activity reads back with
		// getStringExtra.
		Intent intent = new Intent(getContext(), CloudPlayerActivity.class);
		intent.putExtra("videoUrl", moduleContext.optString("videoUrl"));
		startActivity(intent);
	}

	/**
	 * Opens the overlay player at x, y with size w by h. A width of 0 becomes MATCH_PARENT and a
	 * height of 0 becomes WRAP_CONTENT. Each call removes the previous window, releases its player
	 * and inflates a new window.
	 */
	@UzJavascriptMethod
	public void jsmethod_openPlayer(UZModuleContext moduleContext) {
		String videoUrl = moduleContext.optString("videoUrl");
		x = moduleContext.optInt("x");
		y = moduleContext.optInt("y");
		w = moduleContext.optInt("w");
		h = moduleContext.optInt("h");

		if (w==0){
			w = RelativeLayout.LayoutParams.MATCH_PARENT;
		}

		if (h==0){
			h = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}

		// The old player is released and its window detached before the fields are overwritten;
		// once the references are replaced, the previous player and window could no longer be
		// released or removed.
		if (player != null) {
			player.release();
			((ViewGroup) playerWin.getParent()).removeView(playerWin);
		}

		playerWin = RelativeLayout.inflate(mContext,UZResourcesIDFinder.getResLayoutID("qcloud_player_window"),null);
		player = playerWin.findViewById(UZResourcesIDFinder.getResIdID("qplayer"));
		playerImage = playerWin.findViewById(UZResourcesIDFinder.getResIdID("qplayerimg"));

		List<VideoInfo> videos = new ArrayList<VideoInfo>();
		VideoInfo videoInfo = new VideoInfo();
		videoInfo.url = videoUrl;
		// getVideoType may show an alert for an unknown suffix, but it still returns a type, so
		// playback is attempted anyway.
		videoInfo.type = getVideoType(videoUrl);
		videoInfo.description = "标清";
		videos.add(videoInfo);
		videos.add(videoInfo);
		videos.add(videoInfo);

		player.play(videos);

		// Example: x=10, y=50, w=0, h=0 gives a MATCH_PARENT by WRAP_CONTENT window, offset 10 px
		// from the left and 50 px from the top.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w,h);
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		insertViewToCurWindow(playerWin,layoutParams);

		player.setListener(new PlayerListener() {

			@Override
			public void onError(Exception e) {
				// The checks run in order and the first match wins. A null message gets the
				// generic text, and an unmatched message is appended to that text so the raw cause
				// is still shown.
				String msg = e.getMessage();
				if (msg == null) {
					msg = "无法播放该视频!";
				} else if (msg.contains("Unable to connect to")) {
					msg = "无法播放该视频,请检查网络!";
				} else if (msg.contains("Response code: 403")) {
					msg = "播放失败，没有权限播放该视频!";
				} else if (msg.contains("Response code: 416")) {
					msg = "播放失败，无法解析视频格式!";
				} else {
					msg = "无法播放该视频!" + msg;
				}
				showAlert(msg);
			}

			@Override
			public void onStateChanged(int status) {
				// 状态 2、3 提示缓冲，状态 4、5 隐藏首帧图片并显示播放器
				switch (status) {
					case 2:
					case 3:
						if (toast != null) {
							toast.cancel();
							toast = null;
						}
						toast = Toast.makeText(mContext, "正在缓冲资源...", Toast.LENGTH_SHORT);
						toast.show();
						break;
					case 4:
					case 5:
						playerImage.setVisibility(View.GONE);
						player.setVisibility(View.VISIBLE);
						break;
					default:
						break;
				}

			}
		});


		/**
		 * 首帧图片点击时按播放器当前状态处理,其余状态直接播放
		 */
		playerImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Status 2 only shows the buffering toast. Status 3 also reveals the player.
				// Status 5 reveals the player without a toast, and any other status restarts
				// playback through play().
				int status = player.getCurrentStatus();
				if (status == 2) {
					if (toast != null) {
						toast.cancel();
						toast = null;
					}
					toast = Toast.makeText(mContext, "正在缓冲资源...", Toast.LENGTH_SHORT);
					toast.show();
				} else if (status == 3) {
					player.setVisibility(View.VISIBLE);
					playerImage.setVisibility(View.GONE);
					if (toast != null) {
						toast.cancel();
						toast = null;
					}
					toast = Toast.makeText(mContext, "正在缓冲资源...", Toast.LENGTH_SHORT);
					toast.show();
				} else if (status == 5) {
					playerImage.setVisibility(View.GONE);
					player.setVisibility(View.VISIBLE);
				} else {
					player.play();
				}

			}
		});

		player.setToggleFullScreenHandler(new UiChangeInterface() {

			@Override
			public void OnChange() {
				// When the player is already full screen, this returns to portrait with the stored
				// x, y, w, h; otherwise it switches to landscape and fills the parent with zero
				// margins.
				if (player.isFullScreen()) {
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					playerWin.setLayoutParams(getLayoutParams(false));
				} else {
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					playerWin.setLayoutParams(getLayoutParams(true));
				}

			}
		});
	}

	/**
	 * In the non-full case the stored x, y, w, h are used as openPlayer placed the window.
	 */
	private ViewGroup.LayoutParams getLayoutParams(boolean full){
		RelativeLayout.LayoutParams layoutParams;
		if (full){
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.leftMargin = 0;
			layoutParams.topMargin = 0;
		}else {
			layoutParams = new RelativeLayout.LayoutParams(w,h);
			layoutParams.leftMargin = x;
			layoutParams.topMargin = y;
		}
		return layoutParams;
	}

	/**
	 * Script-driven version of the same switch as the full-screen handler; openPlayer must have
	 * run first, because this reads player and playerWin.
	 */
	public void jsmethod_toggleFullScreen(UZModuleContext moduleContext){
		if (player.isFullScreen()) {
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			playerWin.setLayoutParams(getLayoutParams(false));
		} else {
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			playerWin.setLayoutParams(getLayoutParams(true));
		}
	}

	/**
	 * Reports status true only when the configuration is landscape; portrait and any other
	 * orientation value leave it false. The player's own full-screen flag is not consulted.
	 */
	public void jsmethod_isfull(UZModuleContext moduleContext){
		JSONObject ret = new JSONObject();
		boolean flag = false;
		try{
			if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				flag = true;

			}
			else if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				flag = false;
			}

			ret.put("status", flag);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret,true);
	}

	@Override
	protected void onClean() {
		super.onClean();
		if (player!=null){
			player.release();
		}
	}

	/**
	 * The dialog is non-cancelable, so only its button closes it. Any pending buffering toast is
	 * cancelled first so it does not linger over the error.
	 */
	private void showAlert(String str) {
		mAlert = new AlertDialog.Builder(mContext);
		mAlert.setTitle("错误：");
		mAlert.setMessage(str);
		mAlert.setCancelable(false);
		mAlert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				mAlert = null;
			}
		});

		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		mAlert.show();
	}

	@SuppressLint("DefaultLocale")
	private VideoType getVideoType(String mediaUrl) {
		String suffix;
		VideoType type = VideoType.MP4;
		if (mediaUrl.indexOf("?") > -1) {
			// split keeps only the text before the first "?".
			suffix = mediaUrl.split("\\?")[0];
		}else{
			suffix = mediaUrl;
		}

		suffix = suffix.toLowerCase();

		if (suffix.endsWith(".mp4")) {
			type = VideoType.MP4;
		} else if (suffix.endsWith(".m3u8")) {
			type = VideoType.HLS;
		} else if (suffix.endsWith(".mkv")) {
			type = VideoType.MKV;
		} else if (suffix.endsWith(".mp3")) {
			type = VideoType.MP3;
		} else if (suffix.endsWith(".ts")) {
			type = VideoType.TS;
		} else if (suffix.endsWith(".webm")) {
			type = VideoType.WEBM;
		} else if (suffix.endsWith(".aac") || suffix.endsWith(".acc")) {
			type = VideoType.AAC;
		} else {
			showAlert("暂不支持的视频格式[" + suffix.substring(suffix.lastIndexOf(".") + 1)+ "]");
		}

		return type;
	}

}
