/*
 * Loads the native library "manl" when the class is first used. getDeviceIdentifier asks the
 * native gdid for an identifier and falls back to gaid when that is null or empty. It wraps the
 * result in a fixed prefix and suffix, and any exception along the way yields "-" in the middle
 * instead.
 */
package net.valsaro.miandroigo.device;

import android.content.Context;

public class DeviceProperties {
	static {
		try {
			System.loadLibrary("manl");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getDeviceIdentifier(Context context) {
		String did = "-";
		try {
			did = gdid(context);
			if (did == null || did.length() <= 0) {
				did = gaid(context);
				if (did.indexOf("DID") < 0) {
					;
				}

				if (did.length() <= 0) {
					if (did.indexOf("DID") < 0) {
						;
					}
				}
			}
		} catch (Exception e) {
			did = "-";
		}
		return "0M:IA:" + did + ":43:92:47";
	}

	static native private String gdid(Context context);

	static native private String gaid(Context context);

}
