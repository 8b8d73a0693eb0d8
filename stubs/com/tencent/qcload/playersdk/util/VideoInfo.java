/* Stand-in for the video player library (not served): one item to play. */
package com.tencent.qcload.playersdk.util;

public class VideoInfo {

	public enum VideoType { MP4, HLS, MKV, MP3, TS, WEBM, AAC }

	public String url;
	public VideoType type;
	public String description;
}
