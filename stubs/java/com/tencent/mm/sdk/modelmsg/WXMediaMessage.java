// Stand-in for the WeChat SDK (com.tencent.mm.sdk), not the real one: only the members the app calls.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public String title;
	public String description;
	private final IMediaObject mediaObject;
	private Bitmap thumb;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public final void setThumbImage(Bitmap bitmap) {
		thumb = bitmap;
	}
}
