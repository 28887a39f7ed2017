// Stand-in for the WeChat SDK (com.tencent.mm.sdk), not the real one: only the members the app calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
