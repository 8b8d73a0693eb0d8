/*
 * Full-screen activity that plays a single video whose URL arrives in the "videoUrl" intent extra.
 * onCreate inflates the player window, builds a one-entry playlist, attaches the state and error
 * listeners and starts playback; the placeholder image stays until the player reports status 3.
 * Errors and unsupported formats open a dialog whose button finishes the activity. Leaving with
 * the back key needs a second press within two seconds, and onDestroy releases the player.
 */
package com.qcloud.player.vod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.tencent.qcload.playersdk.ui.UiChangeInterface;
import com.tencent.qcload.playersdk.ui.VideoRootFrame;
import com.tencent.qcload.playersdk.util.PlayerListener;
import com.tencent.qcload.playersdk.util.VideoInfo;
import com.tencent.qcload.playersdk.util.VideoInfo.VideoType;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.util.ArrayList;
import java.util.List;

public class CloudPlayerActivity extends Activity {

	private VideoRootFrame player;
	private Toast toast;
	/**
	 * 替代播放器首帧等待时的黑屏
	 */
	private ImageView playerImage;
	//记录退出的时间
	private long exitTime;

	private AlertDialog.Builder mAlert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(UZResourcesIDFinder.getResLayoutID("qcloud_player_window"));
		player = findViewById(UZResourcesIDFinder.getResIdID("qplayer"));
		playerImage = findViewById(UZResourcesIDFinder.getResIdID("qplayerimg"));
		Intent intent = getIntent();

		List<VideoInfo> videos = new ArrayList<VideoInfo>();
		VideoInfo videoInfo = new VideoInfo();
		videoInfo.url = intent.getStringExtra("videoUrl");
		// getStringExtra returns null when the extra is absent, and getVideoType would then throw
		// at indexOf.
		videoInfo.type = getVideoType(videoInfo.url);
		videoInfo.description = "标清";
		videos.add(videoInfo);
		// The listener is registered before play(), so any callback that starting playback raises
		// already has a receiver.
		player.setListener(new PlayerListener() {

			@Override
			public void onError(Exception e) {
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
				showExitWin(msg);
			}

			@Override
			public void onStateChanged(int status) {
				// Only status 3 swaps the placeholder for the player. Status 2 just shows the
				// buffering toast, and other statuses are ignored.
				switch (status) {
					case 2:
						if (toast != null) {
							toast.cancel();
							toast = null;
						}
						toast = Toast.makeText(getApplicationContext(), "正在缓冲资源...", Toast.LENGTH_SHORT);
						toast.show();
						break;
					case 3:
						if (toast != null) {
							toast.cancel();
							toast = null;
						}
						toast = Toast.makeText(getApplicationContext(), "正在缓冲资源...", Toast.LENGTH_SHORT);
						toast.show();
						player.setVisibility(View.VISIBLE);
						playerImage.setVisibility(View.GONE);
						break;
					default:
						break;
				}

			}
		});

		player.play(videos);

		player.setToggleFullScreenHandler(new UiChangeInterface() {

			@Override
			public void OnChange() {
				// Only the requested orientation changes here; unlike the overlay module, no
				// layout parameters are touched.
				if (player.isFullScreen()) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}

			}
		});

		/**
		 * 首帧图片点击时按播放器当前状态提示缓冲
		 */
		playerImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click in any status other than 2 or 3 does nothing.
				int status = player.getCurrentStatus();
				if (status == 2) {
					if (toast != null) {
						toast.cancel();
						toast = null;
					}
					toast = Toast.makeText(getApplicationContext(), "正在缓冲资源...", Toast.LENGTH_SHORT);
					toast.show();
				} else if (status == 3) {
					player.setVisibility(View.VISIBLE);
					playerImage.setVisibility(View.GONE);
					if (toast != null) {
						toast.cancel();
						toast = null;
					}
					toast = Toast.makeText(getApplicationContext(), "正在缓冲资源...", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
	}


	/**
	 * Every error ends the activity, because the dialog cannot be cancelled and its only button
	 * calls finish(). A pending toast is cancelled first so it does not outlive the screen.
	 */
	private void showExitWin(String str) {
		mAlert = new AlertDialog.Builder(this);
		mAlert.setTitle("错误：");
		mAlert.setMessage(str);
		mAlert.setCancelable(false);
		mAlert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				mAlert = null;
				finish();
			}
		});

		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		mAlert.show();
	}

	/**
	 * Uses the same suffix mapping as the overlay module. An unknown suffix opens the exit dialog,
	 * but onCreate still starts playback with the MP4 default until the user closes that dialog.
	 */
	@SuppressLint("DefaultLocale")
	private VideoType getVideoType(String mediaUrl) {
		String suffix;
		VideoType type = VideoType.MP4;
		if (mediaUrl.indexOf("?") > -1) {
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
			showExitWin("暂不支持的视频格式[" + suffix.substring(suffix.lastIndexOf(".") + 1)+ "]");
		}

		return type;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Relies on onCreate having set player; nulling the fields afterwards drops the references
		// to the views.
		player.release();
		player = null;
		playerImage = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume = false;
		// exitTime starts at 0, so the first press always shows the hint and stores the time.
		// Example: presses at t and t+1500 ms finish the activity, while presses at t and t+2500
		// ms only show the hint again. Other keys fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				if (toast != null) {
					toast.cancel();
					toast = null;
				}
				toast = Toast.makeText(getApplicationContext(), "再按一次退出播放", Toast.LENGTH_SHORT);
				toast.show();
				exitTime = System.currentTimeMillis();
			}else {
				finish();
			}
			isConsume = true;
		} else{
			isConsume = super.onKeyDown(keyCode, event);
		}
		return isConsume;
	}

}
