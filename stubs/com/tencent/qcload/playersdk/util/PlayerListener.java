/* Stand-in for the video player library (not served): what the player reports. States: 1 idle,
 * 2 preparing, 3 buffering, 4 ready, 5 ended. */
package com.tencent.qcload.playersdk.util;

public interface PlayerListener {

	void onError(Exception e);

	void onStateChanged(int status);
}
