/* The example: does the engine's part (a page whose window holds the web view, the module made
 * with it, each call handed to jsmethod_<name>, onClean when the page closes) and the device's
 * (started screens run, the screen turns as requested, the user's taps, OK and Back). It reads
 * the lines of the file that -Dcalls names and prints what the screen shows after each:
 *   mvn test -Dtest=CloudPlayerExample -Dcalls=example/calls.txt */
package com.uzmap.pkg.uzcore.uzmodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.qcloud.player.vod.CloudPlayer;
import com.tencent.qcload.playersdk.ui.VideoRootFrame;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudPlayerExample {

	private Activity page;
	private RelativeLayout window;
	/**
	 * The screen started by a call, or null while only the page is in front; front and find look
	 * here first.
	 */
	private ActivityController<? extends Activity> screen;
	/**
	 * How many toasts have already been printed, so show prints only a toast that is new since the
	 * last line.
	 */
	private int toasts;

	@Test
	public void run() throws Exception {
		ActivityController<Activity> pageController = Robolectric.buildActivity(Activity.class).setup();
		page = pageController.get();
		window = new RelativeLayout(page);
		UZWebView webView = new UZWebView(page);
		window.addView(webView);
		page.setContentView(window);
		UZModule module = new CloudPlayer(webView);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// Blank lines and lines starting with # are skipped.
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			// Splits at the first space only, so the JSON argument can hold spaces; with no
			// argument the call gets {}.
			String[] words = line.trim().split(" ", 2);
			String result = act(module, words[0], words.length > 1 ? words[1] : "{}");
			settle();
			System.out.println("> " + line + "\n  " + result + show());
		}
		// The page is closed first, then the engine's onClean, then the player screen, so every
		// stop and release path runs before the final line.
		pageController.pause().stop().destroy();
		module.onClean();
		closeScreen();
		System.out.println("> page and player screen closed: onClean and onDestroy ran");
	}

	/** The engine hands a call to the module, or the device delivers the user's action. */
	private String act(UZModule module, String name, String arg) throws Exception {
		// Read before the call, since a call may start a new screen; only Back uses it.
		Activity front = front();
		if (name.equals("tap")) {
			// The argument is a resource name, such as fullscreen or qplayerimg, turned into its
			// id.
			find(UZResourcesIDFinder.getResIdID(arg)).performClick();
		} else if (name.equals("ok")) {
			// Searches from the newest shown dialog backwards and presses OK on the first one
			// still showing, so alerts closed earlier are skipped.
			for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
				AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(i);
				if (dialog.isShowing()) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					break;
				}
			}
		} else if (name.equals("back")) {
			// Down and up are both sent, so the key reaches the front activity as a full press.
			front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else {
			UZModuleContext call = new UZModuleContext(new JSONObject(arg));
			// Any name other than the three actions is called as a public jsmethod_ method by
			// reflection; getMethod throws NoSuchMethodException when there is none.
			module.getClass().getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, call);
			Intent started = shadowOf(page).getNextStartedActivity();
			if (started != null) {
				Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
				// A screen the call started is set up at once, so the following steps see it in
				// front.
				screen = Robolectric.buildActivity(type, started).setup();
			}
			// Only calls that reached success have a result to print.
			if (call.result != null) {
				return "callback " + call.result + "; ";
			}
		}
		return "";
	}

	/**
	 * Runs what the player posted, turning the device as the front screen asks, until the player
	 * has been at rest (idle or ended) for a moment, at most 5 s.
	 */
	private void settle() throws InterruptedException {
		int rest = 0;
		// At most 250 rounds of 20 ms, about 5 s, ending early after 10 rounds in a row at rest.
		for (int i = 0; i < 250 && rest < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// A screen that finished, such as after OK on its alert, is destroyed so that front
			// falls back to the page.
			if (screen != null && screen.get().isFinishing()) {
				closeScreen();
			}
			int requested = front().getRequestedOrientation();
			int orientation = front().getResources().getConfiguration().orientation;
			// Robolectric does not turn the device by itself, so the configuration is switched to
			// whatever orientation the front activity requested.
			if (requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && orientation != Configuration.ORIENTATION_LANDSCAPE) {
				RuntimeEnvironment.setQualifiers("+land");
			} else if (requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && orientation != Configuration.ORIENTATION_PORTRAIT) {
				RuntimeEnvironment.setQualifiers("+port");
			}
			View player = find(UZResourcesIDFinder.getResIdID("qplayer"));
			// With no player view shown, the state counts as idle (1).
			int status = player == null ? 1 : ((VideoRootFrame) player).getCurrentStatus();
			// Any state other than idle or ended resets the count, e.g. a run through 2, 3, 4 and
			// 5 needs 10 more rounds at 5, about 200 ms, before settle returns.
			rest = status == 1 || status == 5 ? rest + 1 : 0;
			Thread.sleep(20);
		}
	}

	private void closeScreen() {
		if (screen != null) {
			// Drives the lifecycle to destroy, so the screen's onDestroy runs as on a device.
			screen.pause().stop().destroy();
			screen = null;
		}
	}

	private Activity front() {
		return screen != null ? screen.get() : page;
	}

	/** The view with that id in the front screen; on the page, in the overlay opened last. */
	private View find(int id) {
		if (screen != null) {
			return screen.get().findViewById(id);
		}
		// Child 0 is the web view, so the search runs newest overlay first; findViewById also
		// matches the child itself.
		for (int i = window.getChildCount() - 1; i >= 0; i--) {
			View view = window.getChildAt(i).findViewById(id);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	private String show() {
		StringBuilder out = new StringBuilder(screen != null ? "screen: player" : "screen: page");
		Activity front = front();
		out.append("; orientation requested ").append(front.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : "portrait")
				.append(", device ").append(front.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
		View image = find(UZResourcesIDFinder.getResIdID("qplayerimg"));
		if (image != null) {
			out.append("; shows ").append(image.getVisibility() == View.VISIBLE ? "placeholder" : "player");
		}
		// Window details appear only when an overlay exists; the count leaves out the web view.
		if (screen == null && window.getChildCount() > 1) {
			View win = window.getChildAt(window.getChildCount() - 1);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) win.getLayoutParams();
			out.append("; windows ").append(window.getChildCount() - 1).append(", the last ").append(size(params.width)).append(" x ").append(size(params.height))
					.append(" at ").append(params.leftMargin).append(",").append(params.topMargin)
					.append(" (laid out ").append(win.getWidth()).append(" x ").append(win.getHeight()).append(")");
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				out.append("; dialog ").append(shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			out.append("; toast ").append(ShadowToast.getTextOfLatestToast());
		}
		return out.toString();
	}

	private static String size(int px) {
		// Shows -1 and -2 by their layout names and any other value as pixels.
		return px == ViewGroup.LayoutParams.MATCH_PARENT ? "match_parent" : px == ViewGroup.LayoutParams.WRAP_CONTENT ? "wrap_content" : String.valueOf(px);
	}
}
