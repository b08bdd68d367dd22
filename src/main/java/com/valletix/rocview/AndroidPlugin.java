/*
 * Exposes static methods that Unity code calls to show and drive a single WebView laid over the
 * current Unity activity. Each public call stores its arguments in static fields or captures them
 * in a Runnable, then posts that Runnable to the UI thread, where the view work is done.
 * WebviewInit has to run first: it creates the headers map, the container and the WebView, then
 * notifies the Unity object "RocViewTest". Headers added with SetHeader are sent with every
 * LoadPage until ClearCookie removes them, and DestroyWebView tears the views down.
 */
package com.valletix.rocview;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class AndroidPlugin extends UnityPlayerActivity
{
	/**
	 * All view state is static, so the methods act on whichever web view the latest WebviewInit
	 * created.
	 */
	private static WebView mWebView;
	private static LinearLayout mLayout;
	private static int mWidth;
	private static int mHeight;
	private static float mX;
	private static float mY;
	/**
	 * The extra HTTP headers passed to loadUrl. The map is null until WebviewInit calls
	 * InitHeaders, so SetHeader or ClearCookie called before that throws.
	 */
	private static Map<String, String> mHeaders;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
	}

    private static void InitHeaders()
    {
    	mHeaders = new HashMap<>();
    }
    
    public static void WebviewInit(int aX, int aY, int aWidth, int aHeight)
    {
    	InitHeaders();
    	
    	mWidth = aWidth;
    	mHeight = aHeight;
    	mX = aX;
    	mY = aY;
    	// The position and size are stored before posting because the runnable reads the static
    	// fields when it runs rather than capturing them.
    	UnityPlayer.currentActivity.runOnUiThread(initRunnable());
    }
    
    private static Runnable initRunnable()
    {
	    Runnable run = new Runnable()
	    {
	      public void run()
	      {
	    	mLayout = new LinearLayout(UnityPlayer.currentActivity.getApplicationContext());
	    	// The full-screen container is added on top of the Unity content, and the web view is
	    	// then placed inside it at pixel offsets.
	    	UnityPlayer.currentActivity.addContentView(mLayout, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	    	mWebView = new WebView(UnityPlayer.currentActivity);
	    	mWebView.getSettings().setJavaScriptEnabled(true);
	    	mWebView.getSettings().setSupportZoom(true);
	    	mWebView.getSettings().setBuiltInZoomControls(true);
	    	mWebView.getSettings().setDisplayZoomControls(false);
	    	
	    	// A plain WebViewClient keeps link navigation inside this web view instead of handing
	    	// links to an external browser.
	    	mWebView.setWebViewClient(new WebViewClient());
	    	// Passing width and height gives fixed pixel dimensions; for example, WebviewInit(10,
	    	// 20, 300, 400) yields a 300x400 view at x=10, y=20.
	    	mLayout.addView(mWebView, mWidth, mHeight);
	    	
	    	mWebView.setX(mX);
	    	mWebView.setY(mY);
	    	// Sends "0" to the InitWebViewHandler method on the Unity object so the Unity side
	    	// knows the view exists.
	    	UnityPlayer.UnitySendMessage("RocViewTest", "InitWebViewHandler", "0");
	      }
	    };
	    return run;
    }
    
    public static void SetHeader(String aKey, String aValue)
    {
		mHeaders.put(aKey, aValue);
    }
    
    public static void SetSize(int aX, int aY, int aWidth, int aHeight)
    {
    	mWidth = aWidth;
    	mHeight = aHeight;
    	mX = aX;
    	mY = aY;    	
    	// The shared fields change at once, but the new layout is applied only when the posted
    	// runnable runs on the UI thread.
    	UnityPlayer.currentActivity.runOnUiThread(resetSize());
    }
    
    private static Runnable resetSize()
    {
	    Runnable run = new Runnable()
	    {
	      public void run()
	      {
	    	  // Replacing the layout params makes the container lay the view out again at the new
	    	  // size.
	    	  mWebView.setLayoutParams(new LinearLayout.LayoutParams(mWidth, mHeight));
		      mWebView.setX(mX);
		      mWebView.setY(mY);
	      }
	    };
	    return run;
    }
    
    public static void LoadPage(String aURL)
    {
    	// Each runnable keeps its own URL, so calls that come close together each load theirs.
    	UnityPlayer.currentActivity.runOnUiThread(loadRunnable(aURL));
    }
    
    private static Runnable loadRunnable(final String aURL)
    {
	    Runnable run = new Runnable()
	    {
	      public void run()
	      {
	    	mWebView.loadUrl(aURL, mHeaders);
	      }
	    };
	    return run;

    }
    
    public static void LoadHtmlData(final String aBaseURL, final String aData)
    {
    	UnityPlayer.currentActivity.runOnUiThread(loadDataRunnable(aBaseURL,aData));
    }
    
    private static Runnable loadDataRunnable(final String aBaseURL, final String aData)
    {
	    Runnable run = new Runnable()
	    {
	      public void run()
	      {
	    	mWebView.loadData(aData, "text/html", "UTF-8" );
	    	// The base URL resolves relative links in aData and is also passed as the history URL.
	    	mWebView.loadDataWithBaseURL(aBaseURL, aData, "text/html", "UTF-8", aBaseURL);
	      }
	    };
	    return run;

    }
    
    public static void DestroyWebView()
    {
    	// Afterwards mWebView still refers to the destroyed view, so the other calls need a fresh
    	// WebviewInit first.
    	UnityPlayer.currentActivity.runOnUiThread(DestroyWebViewRunnable());
    }
    
    private static Runnable DestroyWebViewRunnable()
    {
	    Runnable run = new Runnable()
	    {
	      public void run()
	      {
	    	// This detaches and destroys the web view and takes its container off the screen.
	    	mLayout.removeAllViews();
	    	mWebView.destroy();
	    	((ViewGroup) UnityPlayer.currentActivity.findViewById(android.R.id.content)).removeView(mLayout);
	      }
	    };
	    return run;
    }
    
    public static void ClearCookie(String aKey)
    {
    	// This removes only the stored header with this name; cookies held by the web view itself
    	// are left as they are.
    	mHeaders.remove(aKey);
    }
    
    public static void ClearCash(final boolean aIsClear)
    {
    	UnityPlayer.currentActivity.runOnUiThread(cacheRunnable(aIsClear));
    }
    
    private static Runnable cacheRunnable(final boolean aIsClear)
    {
	    Runnable run = new Runnable()
	    {
	      public void run()
	      {
	    	// Passing true also deletes the cached files on disk, while false clears only the
	    	// in-memory cache.
	    	mWebView.clearCache(aIsClear);
	      }
	    };
	    return run;
    }
    
    public static void IsShow(boolean aIsShow)
    {
    	UnityPlayer.currentActivity.runOnUiThread(isShowRunnable(aIsShow));
    }
    
    private static Runnable isShowRunnable(final boolean aIsShow)
    {
	    Runnable run = new Runnable()
	    {
	      public void run()
	      {
	    	// INVISIBLE hides the view but keeps its space in the layout, unlike GONE.
	    	mWebView.setVisibility(aIsShow ? View.VISIBLE : View.INVISIBLE);
	      }
	    };
	    return run;
    }
}
