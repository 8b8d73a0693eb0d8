/* Stand-in for the video player library (not served): the handler of the full-screen control. */
package com.tencent.qcload.playersdk.ui;

public interface UiChangeInterface {

	void OnChange();
}
