/*
 * Wraps the window callback so that, when native action mode handling is enabled, primary action
 * modes start through startAsSupportActionMode. Other types, and the disabled case, fall back to
 * the parent callback.
 */
package daltevel;

import android.content.Context;
import android.support.v7.app.AppCompatCallback;
import android.view.ActionMode;
import android.view.Window;

/**
 * Action mode window delegate
 */
class PrimaryActionModeWindowDelegate extends ActionModeWindowDelegate {

    /**
     * Variant of the delegate that turns primary action modes into support ones.
     */
    PrimaryActionModeWindowDelegate(Context context, Window window, AppCompatCallback actionBarDelegate) {
        super(context, window, actionBarDelegate);
    }

    @Override
    Window.Callback wrapCallback(Window.Callback callback) {
        return new ActionModeCallbackWrapper(callback);
    }

    class ActionModeCallbackWrapper extends ActionModeWindowCallback {

        ActionModeCallbackWrapper(Window.Callback callback) {
            super(callback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
            // Only TYPE_PRIMARY is converted; any other type, such as TYPE_FLOATING, reaches the
            // parent implementation.
            if (isHandleNativeActionModesEnabled()) {
                switch (type) {
                    case ActionMode.TYPE_PRIMARY:
                        return startAsSupportActionMode(callback);
                }
            }

            return super.onWindowStartingActionMode(callback, type);
        }

        /**
         * Null tells the window that this callback started no action mode, which leaves it to the
         * system.
         */
        @Override
        public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
            return null;
        }
    }
}
