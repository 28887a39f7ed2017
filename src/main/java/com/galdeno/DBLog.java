/*
 * Holds only the shared log tag used for SQLite messages.
 */
package com.galdeno;

public class DBLog {
	
	public static final String TAG = "SQLite";
	
}
