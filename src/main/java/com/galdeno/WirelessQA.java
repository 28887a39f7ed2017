package com.galdeno;

public class WirelessQA {
	
	public static final String TAG = "SQLite";
	
}
