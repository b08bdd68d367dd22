/*
 * Drives the static AndroidPlugin calls a Unity game would make and reads the results from
 * Robolectric's WebView shadow. setUp builds the Unity activity and calls WebviewInit with x 10, y
 * 20, width 300 and height 200. It then idles the main looper before looking up the container and
 * the WebView. Every test likewise idles after its plug-in calls before asserting, since the views
 * are read only after the looper has run.
 */
package com.valletix.rocview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
	private ViewGroup container;
	private WebView webView;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		AndroidPlugin.WebviewInit(10, 20, 300, 200);
		idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The last child of the content view is expected to be the plug-in's container, whatever
		// was added before it.
		container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		webView = (WebView) container.getChildAt(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Position comes from getX/getY with a delta of 0, so the floats must match exactly; size
	 * comes from the layout params, which hold the requested width and height.
	 */
	private void assertPlaced(float x, float y, int width, int height) {
		assertEquals(x, webView.getX(), 0);
		assertEquals(y, webView.getY(), 0);
		assertEquals(width, webView.getLayoutParams().width);
		assertEquals(height, webView.getLayoutParams().height);
	}

	@Test
	public void initShowsWebViewAndLoadPageSendsHeaders() {
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
		assertEquals(1, container.getChildCount());
		assertPlaced(10, 20, 300, 200);
		// WebviewInit is expected to report to Unity, and the UnityPlayer stub logs that under
		// "Unity" as object, method and message joined by spaces.
		assertEquals("RocViewTest InitWebViewHandler 0", ShadowLog.getLogsForTag("Unity").get(0).msg);

		AndroidPlugin.SetHeader("Token", "abc");
		AndroidPlugin.SetHeader("Lang", "vi");
		// Clearing "Lang" is expected to drop that header, leaving only Token among the headers
		// sent with LoadPage.
		AndroidPlugin.ClearCookie("Lang");
		AndroidPlugin.LoadPage("http://example.com/");
		idle();
		assertEquals("http://example.com/", shadowOf(webView).getLastLoadedUrl());
		assertEquals(Collections.singletonMap("Token", "abc"), shadowOf(webView).getLastAdditionalHttpHeaders());
	}

	@Test
	public void setSizeMovesAndResizes() {
		AndroidPlugin.SetSize(1, 2, 500, 400);
		idle();
		assertPlaced(1, 2, 500, 400);
	}

	@Test
	public void htmlDataAndCacheClearingReachTheView() {
		AndroidPlugin.LoadHtmlData("http://example.com/", "<p>Hi</p>");
		AndroidPlugin.ClearCash(true);
		idle();
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
		assertEquals("http://example.com/", loaded.baseUrl);
		assertEquals("<p>Hi</p>", loaded.data);
		// The shadow records the argument of the last clearCache call, so ClearCash(true) and then
		// ClearCash(false) flip this flag.
		assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
		AndroidPlugin.ClearCash(false);
		idle();
		assertFalse(shadowOf(webView).didClearCacheIncludeDiskFiles());
	}

	@Test
	public void isShowHidesAndShowsAndDestroyRemoves() {
		AndroidPlugin.IsShow(false);
		idle();
		// isShown is false when the view or any of its ancestors is not visible.
		assertFalse(webView.isShown());
		AndroidPlugin.IsShow(true);
		idle();
		assertTrue(webView.isShown());
		AndroidPlugin.DestroyWebView();
		idle();
		// DestroyWebView is expected to take the WebView out of the container, leaving it with no
		// children.
		assertEquals(0, container.getChildCount());
	}
}
