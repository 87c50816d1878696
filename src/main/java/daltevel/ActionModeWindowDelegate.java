package daltevel;

import android.content.Context;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.view.SupportActionModeWrapper;
import android.support.v7.view.WindowCallbackWrapper;
import android.view.ActionMode;
import android.view.Window;

/**
 * Window delegate whose wrapped callback starts floating action modes while they are enabled.
 */
class ActionModeWindowDelegate extends WindowDelegate {

    /**
     * Flag indicating whether we can enable Action Modes or not.
     */
    private boolean mActionModeEnabled = true;

	ActionModeWindowDelegate(final Context context, final Window window, final AppCompatCallback actionBarDelegate) {
		super(context, window, actionBarDelegate);
	}

    @Override
    Window.Callback wrapCallback(Window.Callback callback) {
        return new ActionModeWindowCallback(callback);
    }

    @Override
    public boolean isActionModeEnabled() {
        return mActionModeEnabled;
    }

    /**
     * Window.Callback implementation which attempts to create floating Action Modes if enabled via
     * {@link #isActionModeEnabled()}.
     */
    class ActionModeWindowCallback extends WindowCallbackWrapper {

        ActionModeWindowCallback(Window.Callback wrapped) {
            super(wrapped);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            // When disabled, the request is passed to the wrapped callback unchanged.
            return ActionModeWindowDelegate.this.isActionModeEnabled() ? startFloatingActionMode(callback)
                    : super.onWindowStartingActionMode(callback);
        }

        /**
         * Returns null when the delegate cannot create a handle, so no action mode starts.
         */
        final ActionMode startFloatingActionMode(ActionMode.Callback callback) {
            final SupportActionModeWrapper.CallbackWrapper builder = new SupportActionModeWrapper.CallbackWrapper(ActionModeWindowDelegate.this.context, callback);
            final android.support.v7.view.ActionMode handle = ActionModeWindowDelegate.this.createActionMode(builder);

            return handle != null ? builder.getActionModeWrapper(handle) : null;
        }

    }
}
