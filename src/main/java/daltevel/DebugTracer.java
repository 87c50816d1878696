/*
 * Writes verbose log messages under one fixed trace tag.
 */
package daltevel;

import android.util.Log;

public class DebugTracer {
	public static void trace(String message) {
		Log.v("MiAndroigoTrace", message);
	}
}
