/* Stand-in for the hybrid-app engine (a host program, not served): its utilities. */
package com.uzmap.pkg.uzkit;

import android.content.res.Resources;

public class UZUtility {

	/** Converts dp to pixels with the display's density; MATCH_PARENT and WRAP_CONTENT stay. */
	public static int dipToPix(int dip) {
		if (dip < 0) {
			return dip;
		}
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
