/*
 * Answers questions about the running Android version by comparing Build.VERSION.SDK_INT with
 * platform version codes. Several methods are different names for the same threshold test.
 */
package daltevel;

import android.content.Context;
import android.os.Build;

public class ApiLevel {
	/**
	 * The test is inclusive, so a device at exactly the given level counts.
	 */
	private static boolean atLeast(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	/**
	 * This is an exact match, unlike the atLeast checks, so it is true on that one release only.
	 */
	public static boolean isCupcake() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.CUPCAKE;
	}

	public static boolean isDonut() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.DONUT;
	}

	public static boolean isAtLeastHoneycomb() {
		return atLeast(Build.VERSION_CODES.HONEYCOMB);
	}

	public static boolean isHoneycombOrLater() {
		return atLeast(Build.VERSION_CODES.HONEYCOMB);
	}

	public static boolean supportsActionBar() {
		return atLeast(Build.VERSION_CODES.HONEYCOMB);
	}

	public static boolean supportsLayerType() {
		return atLeast(Build.VERSION_CODES.HONEYCOMB);
	}

	public static boolean isAtLeastIceCreamSandwich() {
		return atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	/**
	 * The context is never read. The answer depends on the API level alone.
	 */
	public static boolean supportsColoredActionBar(Context context) {
		return atLeast(Build.VERSION_CODES.LOLLIPOP);
	}

	public static boolean supportsJobScheduler() {
		return atLeast(Build.VERSION_CODES.LOLLIPOP);
	}

	public static boolean hasRuntimePermissions() {
		return atLeast(Build.VERSION_CODES.M);
	}

	/** Nougat and later: SHA1PRNG key seeding is gone and file: URIs may not leave the app. */
	public static boolean isModern() {
		return atLeast(Build.VERSION_CODES.N);
	}

	public static boolean supportsFileProvider() {
		return atLeast(Build.VERSION_CODES.N);
	}
}
