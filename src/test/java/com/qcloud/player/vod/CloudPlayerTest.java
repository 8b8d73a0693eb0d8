/*
 * Drives the video module the way a page would and checks what the user sees: the overlay window
 * laid over the page, the placeholder and player inside it, alerts, toasts, requested orientation
 * and the separate player screen. A local HTTP server on a free port feeds the player, and the
 * request path picks how it answers. The latch hold keeps chosen requests waiting, so a test can
 * catch a player held in preparing (2) or buffering (3). Player states reach the views as posts to
 * the main looper, so tests poll with waitFor, which runs that looper between short sleeps.
 */
package com.qcloud.player.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorrobex.pkg.sdk.R;
import com.sun.net.httpserver.HttpServer;
import com.tencent.qcload.playersdk.ui.VideoRootFrame;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** CloudPlayer and CloudPlayerActivity on a page, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CloudPlayerTest {

	/**
	 * Toast text that the tests expect both when playback starts and when the placeholder is
	 * tapped while the player is preparing or buffering.
	 */
	private static final String BUFFERING = "正在缓冲资源...";
	/** What a failing fetch is told, by path, and the alert that follows. */
	private static final String[][] ERRORS = {
			{"closed", "无法播放该视频,请检查网络!"}, {"/403.mp4", "播放失败，没有权限播放该视频!"},
			{"/416.mp4", "播放失败，无法解析视频格式!"}, {"/404.mp4", "无法播放该视频!Response code: 404"}};

	/**
	 * Shared by the server threads and the tests, with a count of 1: once counted down, every
	 * later /hold2 or /hold3 request passes straight through, including requests in the rest of
	 * the same test.
	 */
	private final CountDownLatch hold = new CountDownLatch(1);
	private HttpServer server;
	private Activity page;
	private RelativeLayout window;
	private CloudPlayer module;

	@Before
	public void setUp() throws Exception {
		// /hold2 answers only once released (the player stays preparing), /hold3 sends no data
		// until then (buffering), /4xx answers that code, anything else a short stream.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool, because a handler parked on hold would otherwise block every other
		// request, including the next test step's fetch.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			try {
				if (path.startsWith("/hold2")) {
					hold.await();
				}
				if (path.startsWith("/4")) {
					// A length of -1 sends no body, and the three digits after the slash become
					// the status, e.g. "/403.mp4" gives 403, which the player turns into "Response
					// code: 403".
					exchange.sendResponseHeaders(Integer.parseInt(path.substring(1, 4)), -1);
				} else {
					// A length of 0 means a chunked body, and the flush pushes the 200 headers out
					// at once, so the player reports buffering (3) while a /hold3 request still
					// waits for the latch.
					exchange.sendResponseHeaders(200, 0);
					exchange.getResponseBody().flush();
					if (path.startsWith("/hold3")) {
						hold.await();
					}
					// Some data followed by the close lets the player go through ready (4) and
					// then ended (5).
					exchange.getResponseBody().write(new byte[4096]);
				}
			} catch (InterruptedException e) {
				// The interrupt flag is kept, and the exchange is still closed below.
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		server.start();
		page = Robolectric.buildActivity(Activity.class).setup().get();
		window = new RelativeLayout(page);
		UZWebView webView = new UZWebView(page);
		window.addView(webView);
		page.setContentView(window);
		// The web view is already inside window, which matters because the module places its
		// overlays in the web view's parent.
		module = new CloudPlayer(webView);
	}

	@After
	public void tearDown() {
		// Releasing the latch first lets parked handler threads finish, so the server can stop
		// without requests still hanging.
		hold.countDown();
		server.stop(0);
	}

	private String url(String path) throws Exception {
		if (path.equals("closed")) {
			// The port is free while bound and released when the try block ends, so the URL points
			// where nothing listens and the fetch fails to connect.
			try (ServerSocket socket = new ServerSocket(0)) {
				return "http://127.0.0.1:" + socket.getLocalPort() + "/a.mp4";
			}
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static UZModuleContext call(String json) throws Exception {
		return new UZModuleContext(new JSONObject(json));
	}

	private View open(String path, int x, int y, int w, int h) throws Exception {
		module.jsmethod_openPlayer(new UZModuleContext(new JSONObject()
				.put("videoUrl", url(path)).put("x", x).put("y", y).put("w", w).put("h", h)));
		// The window only grows by appending, so its last child is the overlay that this
		// openPlayer call inserted.
		return window.getChildAt(window.getChildCount() - 1);
	}

	private static VideoRootFrame player(View root) {
		return root.findViewById(R.id.qplayer);
	}

	private static View image(View root) {
		return root.findViewById(R.id.qplayerimg);
	}

	/** Waits for the player in root to reach status, then taps its placeholder: a buffering toast. */
	private static void tapPlaceholderToastsAt(View root, int status) throws InterruptedException {
		waitFor(() -> player(root).getCurrentStatus() == status);
		// Clearing earlier toasts makes sure the text read below comes from this tap and not from
		// the toast shown on open.
		ShadowToast.reset();
		image(root).performClick();
		assertEquals(BUFFERING, ShadowToast.getTextOfLatestToast());
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s; each round first runs whatever the player's
		// thread posted.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Repeats the check so a condition never reached fails the test here.
		assertTrue(done.getAsBoolean());
	}

	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null for a dismissed alert too, so an alert already closed with OK is not read
		// again.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	private static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertWindow(View win, int w, int h, int x, int y) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) win.getLayoutParams();
		// Compared as one string, e.g. "300x200@10,20", so a failure shows all four values
		// together.
		assertEquals(w + "x" + h + "@" + x + "," + y, params.width + "x" + params.height + "@" + params.leftMargin + "," + params.topMargin);
	}

	@Test
	public void openPlayerShowsPlaceholderThenPlayerInItsWindow() throws Exception {
		View win = open("/a.mp4", 10, 20, 300, 200);
		assertWindow(win, 300, 200, 10, 20);
		assertEquals(View.VISIBLE, image(win).getVisibility());
		waitFor(() -> player(win).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, image(win).getVisibility());
		assertEquals(BUFFERING, ShadowToast.getTextOfLatestToast());

		// Zero sizes give -1 by -2 (match_parent by wrap_content), and opening again takes the
		// earlier overlay out of the window.
		assertWindow(open("/a.mp4", 0, 0, 0, 0), -1, -2, 0, 0);
		assertEquals(null, win.getParent());
	}

	@Test
	public void playbackErrorsAlertTheirText() throws Exception {
		for (String[] error : ERRORS) {
			open(error[0], 0, 0, 0, 0);
			// Each alert is closed before the next open, so dialogText sees only the newest one.
			waitFor(() -> error[1].equals(dialogText()));
			pressOk();
		}
	}

	@Test
	public void videoTypeDropsQueryAndCaseAndAlertsUnknownSuffix() throws Exception {
		open("/a.MP4?name=b.flv", 0, 0, 0, 0);
		// The query and the upper-case suffix still count as a supported type: no alert.
		assertEquals(null, dialogText());
		open("/b.flv?v=1", 0, 0, 0, 0);
		// The check runs right after openPlayer without waiting, so this alert appears during the
		// call itself.
		assertEquals("暂不支持的视频格式[flv]", dialogText());
	}

	@Test
	public void placeholderTapFollowsPlayerState() throws Exception {
		View preparing = open("/hold2.mp4", 0, 0, 0, 0);
		// /hold2 never gets headers, so the player stays at preparing (2).
		tapPlaceholderToastsAt(preparing, 2);
		assertEquals(View.VISIBLE, image(preparing).getVisibility());

		View buffering = open("/hold3.mp4", 0, 0, 0, 0);
		tapPlaceholderToastsAt(buffering, 3);
		// At buffering (3) the same tap also hides the placeholder, unlike at preparing.
		assertEquals(View.GONE, image(buffering).getVisibility());

		View ended = open("/a.mp4", 0, 0, 0, 0);
		waitFor(() -> player(ended).getCurrentStatus() == 5);
		// Made visible by hand, since playback has already hidden it.
		image(ended).setVisibility(View.VISIBLE);
		image(ended).performClick();
		assertEquals(View.GONE, image(ended).getVisibility());

		View failed = open("/404.mp4", 0, 0, 0, 0);
		waitFor(() -> dialogText() != null);
		pressOk();
		// After the failure's alert is closed, a tap brings up an alert again.
		image(failed).performClick();
		waitFor(() -> dialogText() != null);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void fullScreenControlTogglesWindowAndRestoresIt() throws Exception {
		View win = open("/a.mp4", 10, 20, 300, 200);
		win.findViewById(R.id.fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
		assertWindow(win, -1, -1, 0, 0);
		win.findViewById(R.id.fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
		assertWindow(win, 300, 200, 10, 20);
	}

	@Test
	public void toggleFullScreenFromPageTogglesWindow() throws Exception {
		View win = open("/a.mp4", 10, 20, 300, 200);
		module.jsmethod_toggleFullScreen(call("{}"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
		assertWindow(win, -1, -1, 0, 0);
		module.jsmethod_toggleFullScreen(call("{}"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
		assertWindow(win, 300, 200, 10, 20);
	}

	@Test
	public void isfullFollowsDeviceOrientation() throws Exception {
		UZModuleContext portrait = call("{}");
		module.jsmethod_isfull(portrait);
		assertFalse(portrait.result.getBoolean("status"));
		// Turns the device's configuration to landscape; isfull follows that and not an
		// orientation the page requested.
		RuntimeEnvironment.setQualifiers("+land");
		UZModuleContext landscape = call("{}");
		module.jsmethod_isfull(landscape);
		assertTrue(landscape.result.getBoolean("status"));
	}

	@Test
	public void reopenAndOnCleanReleasePlayersAndNeedNoOpenPlayer() throws Exception {
		// With no player ever opened, onClean must still return normally.
		module.onClean();
		View replaced = open("/hold3.mp4", 0, 0, 0, 0);
		waitFor(() -> player(replaced).getCurrentStatus() == 3);
		View win = open("/hold3.mp4", 0, 0, 0, 0);
		waitFor(() -> player(win).getCurrentStatus() == 3);
		module.onClean();
		// Both must stay at buffering once their streams are let through.
		assertReleased(player(replaced), player(win));
	}

	/** Lets the held streams run to their end: a released player reports none of it. */
	private void assertReleased(VideoRootFrame... players) throws InterruptedException {
		// Lets every held stream finish; a player still listening would move on to ready and
		// ended.
		hold.countDown();
		Thread.sleep(300);
		// Runs whatever reports were posted, which a released player drops.
		shadowOf(Looper.getMainLooper()).idle();
		for (VideoRootFrame player : players) {
			assertEquals(3, player.getCurrentStatus());
		}
	}

	/** openNewPlayer, and the screen that it starts, started as Android would. */
	private ActivityController<CloudPlayerActivity> openNewPlayer(String path) throws Exception {
		module.jsmethod_openNewPlayer(new UZModuleContext(new JSONObject().put("videoUrl", url(path))));
		// Robolectric records the started intent without launching it, so the screen is built from
		// that intent here.
		Intent started = shadowOf(page).getNextStartedActivity();
		return Robolectric.buildActivity(CloudPlayerActivity.class, started).setup();
	}

	@Test
	public void openNewPlayerPlaysInItsScreen() throws Exception {
		CloudPlayerActivity screen = openNewPlayer("/a.mp4").get();
		VideoRootFrame player = screen.findViewById(R.id.qplayer);
		waitFor(() -> player.getCurrentStatus() == 5);
		assertEquals(View.VISIBLE, player.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.qplayerimg).getVisibility());
		assertEquals(BUFFERING, ShadowToast.getTextOfLatestToast());
		player.findViewById(R.id.fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		player.findViewById(R.id.fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
	}

	@Test
	public void playerScreenErrorsShowDialogWhoseOkCloses() throws Exception {
		for (String[] error : ERRORS) {
			CloudPlayerActivity screen = openNewPlayer(error[0]).get();
			waitFor(() -> error[1].equals(dialogText()));
			pressOk();
			// OK on the player screen's alert closes the screen.
			assertTrue(screen.isFinishing());
		}
		CloudPlayerActivity screen = openNewPlayer("/b.flv").get();
		// An unsupported suffix is alerted during setup, before any fetch.
		assertEquals("暂不支持的视频格式[flv]", dialogText());
		pressOk();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void playerScreenPlaceholderTapToastsOnlyWhileLoading() throws Exception {
		View screen = openNewPlayer("/hold2.mp4").get().getWindow().getDecorView();
		waitFor(() -> player(screen).getCurrentStatus() == 2);
		assertEquals(BUFFERING, ShadowToast.getTextOfLatestToast());
		tapPlaceholderToastsAt(screen, 2);
		// From here on every /hold2 or /hold3 request also passes straight through.
		hold.countDown();
		waitFor(() -> player(screen).getCurrentStatus() == 5);
		ShadowToast.reset();
		image(screen).performClick();
		// Once the player has ended, a tap on the placeholder shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void playerScreenBackTwiceClosesAndReleasesPlayer() throws Exception {
		ActivityController<CloudPlayerActivity> controller = openNewPlayer("/hold3.mp4");
		CloudPlayerActivity screen = controller.get();
		VideoRootFrame player = screen.findViewById(R.id.qplayer);
		waitFor(() -> player.getCurrentStatus() == 3);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first Back only warns with a toast and keeps the screen open.
		assertEquals("再按一次退出播放", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(screen.isFinishing());
		// Running the rest of the lifecycle up to destroy must stop the player's reports.
		controller.pause().stop().destroy();
		assertReleased(player);
	}
}
