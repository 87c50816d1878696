/*
 * Switches the process default locale and a context's resources to a language code. "auto" goes
 * back to the locale captured when the class first loaded. applyStoredLanguage reads the saved
 * code and hands it to setLanguage.
 */
package daltevel;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleManager {
	/**
	 * Read once at class load, before any setLanguage call changes the default, so "auto" can
	 * restore it later.
	 */
	private static Locale systemLocale = Locale.getDefault();

	/** The app's locale: the stored language, or the device's for "auto". */
	public static Locale getCurrentLocale() {
		return Locale.getDefault();
	}

	public static void applyStoredLanguage(Context context) {
		setLanguage(context, AppPreferences.getInstance(context).getAppLanguage());
	}

	public static void setLanguage(Context context, String langCode) {
		Locale locale = "auto".equals(langCode) ? systemLocale : new Locale(langCode);
		Locale.setDefault(locale);
		// A copy of the current configuration is changed, then pushed to the resources with the
		// display metrics.
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(locale);
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
}
