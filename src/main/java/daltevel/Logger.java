/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package daltevel;

import android.util.Log;

public class Logger {
	public static void log(String message) {
		Log.d("MiAndroigo", message);
	}
}
