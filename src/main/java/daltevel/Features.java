/*
 * Feature checks: the Honeycomb one defers to ApiLevel, and the promo section is always enabled.
 */
package daltevel;

public class Features {
	public static boolean isHoneycombOrLater() {
		return ApiLevel.isHoneycombOrLater();
	}

	public static boolean isPromoSectionEnabled() {
		return true;
	}
}
