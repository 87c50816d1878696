package daltevel;

import android.content.Context;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.view.ActionMode;
import android.view.Window;

/**
 * Window delegate base: the members of appcompat's AppCompatDelegateImpl (package-private in
 * 28.0.0) that ActionModeWindowDelegate uses. It installs the wrapped window callback and lets the
 * AppCompatCallback start support action modes.
 */
abstract class WindowDelegate {

    final Context context;
    final Window window;
    final AppCompatCallback appCompatCallback;

    WindowDelegate(Context context, Window window, AppCompatCallback appCompatCallback) {
        this.context = context;
        this.window = window;
        this.appCompatCallback = appCompatCallback;
        window.setCallback(wrapCallback(window.getCallback()));
    }

    abstract Window.Callback wrapCallback(Window.Callback callback);

    public abstract boolean isHandleNativeActionModesEnabled();

    /**
     * Returns the action mode that the AppCompatCallback starts, or null when it starts none.
     */
    ActionMode createActionMode(ActionMode.Callback callback) {
        final ActionMode mode = appCompatCallback != null ? appCompatCallback.onWindowStartingSupportActionMode(callback) : null;
        if (mode != null) {
            appCompatCallback.onSupportActionModeStarted(mode);
        }
        return mode;
    }
}
