/* Stand-in for the hybrid-app engine (a host program, not served): the page's web view that a
 * module is bound to. */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

public class UZWebView extends WebView {

	public UZWebView(Context context) {
		super(context);
	}
}
