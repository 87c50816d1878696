/*
 * Wraps the window callback so that, while native action mode handling is enabled, a request for a
 * framework ActionMode is served by a support action mode from createActionMode and handed back as
 * a framework ActionMode wrapper. When handling is off, the request goes to the wrapped callback
 * unchanged. The flag starts true and nothing in this class changes it.
 */
package daltevel;

import android.content.Context;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.view.SupportActionModeWrapper;
import android.support.v7.view.WindowCallbackWrapper;
import android.view.ActionMode;
import android.view.Window;

/**
 * Window delegate whose wrapped callback starts native action modes as support ones while enabled.
 */
class ActionModeWindowDelegate extends WindowDelegate {

    /**
     * Whether native action modes are started as support action modes.
     */
    private boolean mHandleNativeActionModes = true;

	ActionModeWindowDelegate(final Context context, final Window window, final AppCompatCallback actionBarDelegate) {
		super(context, window, actionBarDelegate);
	}

    @Override
    Window.Callback wrapCallback(Window.Callback callback) {
        // Every window callback passed in is wrapped anew with the handling below.
        return new ActionModeWindowCallback(callback);
    }

    @Override
    public boolean isHandleNativeActionModesEnabled() {
        return mHandleNativeActionModes;
    }

    /**
     * Window.Callback implementation which attempts to create support Action Modes if enabled via
     * {@link #isHandleNativeActionModesEnabled()}.
     */
    class ActionModeWindowCallback extends WindowCallbackWrapper {

        ActionModeWindowCallback(Window.Callback wrapped) {
            super(wrapped);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            // Asks the method rather than reading the field, so an override of
            // isHandleNativeActionModesEnabled decides the path.
            return ActionModeWindowDelegate.this.isHandleNativeActionModesEnabled() ? startAsSupportActionMode(callback)
                    : super.onWindowStartingActionMode(callback);
        }

        final ActionMode startAsSupportActionMode(ActionMode.Callback callback) {
            // Adapts the framework callback to the support callback type so the support action
            // mode can drive it.
            final SupportActionModeWrapper.CallbackWrapper callbackWrapper = new SupportActionModeWrapper.CallbackWrapper(ActionModeWindowDelegate.this.context, callback);
            final android.support.v7.view.ActionMode supportActionMode = ActionModeWindowDelegate.this.createActionMode(callbackWrapper);

            // Null when createActionMode gave no support action mode, meaning none was started;
            // otherwise the framework-facing wrapper of that mode is returned.
            return supportActionMode != null ? callbackWrapper.getActionModeWrapper(supportActionMode) : null;
        }

    }
}
