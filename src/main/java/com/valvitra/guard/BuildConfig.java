package com.valvitra.guard;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
