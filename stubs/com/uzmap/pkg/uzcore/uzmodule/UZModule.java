/* Stand-in for the hybrid-app engine (a host program, not served): the base of a JavaScript
 * module bound to a page, whose window is a RelativeLayout that holds the page's web view. */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

	/** The page's activity. */
	protected Activity mContext;
	private final UZWebView mWebView;

	public UZModule(UZWebView webView) {
		mWebView = webView;
		mContext = (Activity) webView.getContext();
	}

	public Context getContext() {
		return mContext;
	}

	public void startActivity(Intent intent) {
		mContext.startActivity(intent);
	}

	/** Lays the view over the page; the margins of params place it. */
	public void insertViewToCurWindow(View child, RelativeLayout.LayoutParams params) {
		((RelativeLayout) mWebView.getParent()).addView(child, params);
	}

	/** Called by the engine when the page closes. */
	protected void onClean() {
	}
}
