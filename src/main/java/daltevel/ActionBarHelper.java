/*
 * Wraps whichever action bar an activity has, so callers can set the home button, the up arrow and
 * the background color without checking which kind it is. The constructor picks the bar once. Each
 * setter then forwards to that bar, and does nothing when no bar was found.
 */
package daltevel;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;

/**
 * Sets up the action bar of an activity, whether it has the support action bar
 * (AppCompatActivity) or the platform one (PreferenceActivity). Without an action bar nothing
 * is done.
 */
public class ActionBarHelper {

    /**
     * At most one of these two is non-null, because the constructor assigns only one of them.
     */
    private android.support.v7.app.ActionBar supportBar = null;
    private android.app.ActionBar platformBar = null;

    public ActionBarHelper(Activity activity) {
        // An AppCompatActivity always uses the support bar, even on API levels that have a
        // platform bar. A plain activity below Honeycomb leaves both fields null.
        if (activity instanceof AppCompatActivity) {
            supportBar = ((AppCompatActivity) activity).getSupportActionBar();
        } else if (ApiLevel.supportsActionBar()) {
            platformBar = activity.getActionBar();
        }
    }

    public void setHomeEnabled(boolean enabled) {
        if (supportBar != null) {
            supportBar.setHomeButtonEnabled(enabled);
        } else if (platformBar != null) {
            platformBar.setHomeButtonEnabled(enabled);
        }
    }

    public void setHomeAsUp(boolean enabled) {
        if (supportBar != null) {
            supportBar.setDisplayHomeAsUpEnabled(enabled);
        } else if (platformBar != null) {
            platformBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void setBackgroundColor(int color) {
        if (supportBar != null) {
            supportBar.setBackgroundDrawable(new ColorDrawable(color));
        } else if (platformBar != null) {
            platformBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }
}
