/* Stand-in for the video player library (not served): the player view. It fetches the stream
 * and reports the states that a player goes through; decoding and drawing frames is a
 * renderer's work and is not rebuilt, so the view shows a plain dark surface. */
package com.tencent.qcload.playersdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dorrobex.pkg.sdk.R;
import com.tencent.qcload.playersdk.util.PlayerListener;
import com.tencent.qcload.playersdk.util.VideoInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class VideoRootFrame extends FrameLayout {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private List<VideoInfo> videos;
	private PlayerListener listener;
	private UiChangeInterface toggleFullScreenHandler;
	/** The fetch whose reports count; null once released. */
	private volatile Thread worker;
	private int status = 1;

	public VideoRootFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		Button fullScreen = new Button(context);
		fullScreen.setId(R.id.fullscreen);
		fullScreen.setText("全屏");
		fullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggleFullScreenHandler != null) {
					toggleFullScreenHandler.OnChange();
				}
			}
		});
		addView(fullScreen, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.END));
	}

	public void play(List<VideoInfo> videos) {
		this.videos = videos;
		play();
	}

	/** Plays the kept list again from its first item. */
	public void play() {
		final String url = videos.get(0).url;
		worker = new Thread() {
			@Override
			public void run() {
				fetch(this, url);
			}
		};
		worker.start();
	}

	private void fetch(Thread self, String url) {
		report(self, 2, null);
		HttpURLConnection connection;
		int code;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			code = connection.getResponseCode();
		} catch (Exception e) {
			report(self, 1, new Exception("Unable to connect to " + url, e));
			return;
		}
		try {
			if (code / 100 != 2) {
				report(self, 1, new Exception("Response code: " + code));
				return;
			}
			report(self, 3, null);
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			boolean ready = false;
			int n;
			while (worker == self && (n = in.read(buffer)) != -1) {
				if (n > 0 && !ready) {
					ready = true;
					report(self, 4, null);
				}
			}
			report(self, 5, null);
		} catch (Exception e) {
			report(self, 1, e);
		} finally {
			connection.disconnect();
		}
	}

	/** Hands a state, and the error that led to it, to the listener on the main thread. */
	private void report(final Thread self, final int state, final Exception error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (worker != self) {
					return;
				}
				status = state;
				if (listener == null) {
					return;
				}
				if (error != null) {
					listener.onError(error);
				}
				listener.onStateChanged(state);
			}
		});
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	public void setToggleFullScreenHandler(UiChangeInterface handler) {
		toggleFullScreenHandler = handler;
	}

	/** Full screen while the hosting activity is held in landscape. */
	public boolean isFullScreen() {
		return ((Activity) getContext()).getRequestedOrientation()
				== ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	public int getCurrentStatus() {
		return status;
	}

	/** Stops the fetch; nothing is reported after it. */
	public void release() {
		worker = null;
	}
}
