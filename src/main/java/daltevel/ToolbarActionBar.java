/*
 * Adapts a support Toolbar to the ActionBar API, forwarding titles, icons, display options and
 * elevation to a ToolbarWidgetWrapper. The window callback passed in is wrapped so that panel
 * preparation can be tracked, and toolbar item clicks are routed to it as options-panel
 * selections. Menu rebuilds are posted to the next animation frame and run updateMenu, which asks
 * the window callback to create and prepare the options menu. ensureMenu installs the menu
 * callbacks once, before the menu is first used. The nested callbacks report submenu openings and
 * menu closings back to the window callback.
 */
package daltevel;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.appcompat.R;
import android.support.v7.view.WindowCallbackWrapper;
import android.support.v7.view.menu.ListMenuPresenter;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPresenter;
import android.support.v7.widget.DecorToolbar;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ToolbarWidgetWrapper;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public abstract class ToolbarActionBar extends android.support.v7.app.ActionBar {

    /**
     * All visual work goes through this wrapper. It also supplies the themed context, the view
     * group used for posting and elevation, and the menu.
     */
    private DecorToolbar toolbarPresenter;
    /**
     * The wrapped callback built in the constructor; every nested callback reports through it.
     */
    private Window.Callback windowCallback;
    private ListMenuPresenter listMenuPresenter;
    /**
     * Set after the first successful onPreparePanel, so setMenuPrepared reaches the toolbar only
     * once.
     */
    private boolean menuPrepared;
    /**
     * Guards ensureMenu so the menu callbacks are installed only on its first call.
     */
    private boolean menuCreated;
    /**
     * Last visibility passed to listeners. dispatchMenuVisibilityChanged notifies them only when a
     * call differs from this value.
     */
    private boolean lastMenuVisibility;
    private ArrayList<ActionBar.OnMenuVisibilityListener> listeners = new ArrayList<ActionBar.OnMenuVisibilityListener>();

    /**
     * Posted by invalidateOptionsMenu, so the rebuild runs on the toolbar's view at the next
     * animation frame.
     */
    private final Runnable updateMenuTask = new Runnable() {
        @Override
        public void run() {
            updateMenu();
        }
    };

    private final Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Toolbar item clicks become options-panel selections, so the window callback handles
            // them like options menu items.
            return windowCallback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
    };

    public ToolbarActionBar(Toolbar toolbar, CharSequence title, Window.Callback winCallback) {
        // The wrapper is given the wrapped callback before the click listener and title are set,
        // so the toolbar reports menu events through ToolbarWindowCallback.
        toolbarPresenter = new ToolbarWidgetWrapper(toolbar, false);
        windowCallback = new ToolbarWindowCallback(winCallback);
        toolbarPresenter.setWindowCallback(windowCallback);
        toolbar.setOnMenuItemClickListener(menuItemListener);
        toolbarPresenter.setWindowTitle(title);
    }

    public Window.Callback getWindowCallback() {
        return windowCallback;
    }

    @Override
    public void setIcon(int i) {
        toolbarPresenter.setIcon(i);
    }

    @Override
    public void setHomeButtonEnabled(boolean enabled) {
    }

    @Override
    public void setElevation(float elevation) {
        ViewCompat.setElevation(toolbarPresenter.getViewGroup(), elevation);
    }

    @Override
    public Context getThemedContext() {
        return this.toolbarPresenter.getContext();
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        toolbarPresenter.setBackgroundDrawable(drawable);
    }

    @Override
    public void setDefaultDisplayHomeAsUpEnabled(boolean enabled) {
    }

    @Override
    public void setHomeAsUpIndicator(int i) {
        toolbarPresenter.setNavigationIcon(i);
    }

    @Override
    public void setShowHideAnimationEnabled(boolean enabled) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void setTitle(int i) {
        // Resource id 0 clears the title by passing null. Any other id is read from the toolbar's
        // themed context.
        CharSequence charSequence = i != 0 ? this.toolbarPresenter.getContext().getText(i) : null;
        this.toolbarPresenter.setTitle(charSequence);
    }

    @Override
    public void setWindowTitle(CharSequence charSequence) {
        toolbarPresenter.setWindowTitle(charSequence);
    }

    @Override
    public void setSubtitle(CharSequence charSequence) {
        toolbarPresenter.setSubtitle(charSequence);
    }

    @Override
    public void setSubtitle(int i) {
        CharSequence charSequence = i != 0 ? this.toolbarPresenter.getContext().getText(i) : null;
        this.toolbarPresenter.setSubtitle(charSequence);
    }

    public void setDisplayOptions(int options, int mask) {
        int oldOptions = this.toolbarPresenter.getDisplayOptions();
        // Only the bits in mask change, because mask ^ -1 is its complement. E.g. old 0110, mask
        // 0100 and options 0 give (0110 & 1011) | 0 = 0010.
        this.toolbarPresenter.setDisplayOptions((oldOptions & (mask ^ -1)) | (options & mask));
    }

    @Override
    public void setDisplayUseLogoEnabled(boolean enabled) {
        setDisplayOptions(enabled ? ActionBar.DISPLAY_USE_LOGO : 0, ActionBar.DISPLAY_USE_LOGO);
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        setDisplayOptions(enabled ? ActionBar.DISPLAY_HOME_AS_UP : 0, ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Override
    public int getDisplayOptions() {
        return toolbarPresenter.getDisplayOptions();
    }

    @Override
    public boolean invalidateOptionsMenu() {
        // Removing any pending task first collapses several invalidations before the next frame
        // into one rebuild. The call always reports true.
        this.toolbarPresenter.getViewGroup().removeCallbacks(this.updateMenuTask);
        ViewCompat.postOnAnimation(this.toolbarPresenter.getViewGroup(), this.updateMenuTask);
        return true;
    }

    @Override
    public boolean collapseActionView() {
        if (!this.toolbarPresenter.hasExpandedActionView()) {
            return false;
        }
        this.toolbarPresenter.collapseActionView();
        return true;
    }

    void updateMenu() {
        Menu menu = ensureMenu();
        MenuBuilder menuBuilder;
        if (menu instanceof MenuBuilder) {
            menuBuilder = (MenuBuilder) menu;
        } else {
            menuBuilder = null;
        }
        if (menuBuilder != null) {
            // Item-change notifications are paused while the menu is cleared and refilled. The
            // finally block resumes them even if a callback throws, so the toolbar sees one
            // update.
            menuBuilder.stopDispatchingItemsChanged();
        }
        try {
            menu.clear();
            // If the callback declines to create or to prepare the menu, the menu is emptied again
            // so no partly built items stay visible.
            if (!windowCallback.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu) || !windowCallback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
                menu.clear();
            }
        } finally {
            if (menuBuilder != null) {
                menuBuilder.startDispatchingItemsChanged();
            }
        }
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent ev) {
        Menu menu = ensureMenu();
        if (menu != null) {
            // A numeric keyboard switches off qwerty shortcut matching, and a null event is
            // treated as coming from the virtual keyboard. The method returns true whether or not
            // a shortcut matched.
            menu.setQwertyMode(KeyCharacterMap.load(ev != null ? ev.getDeviceId() : KeyCharacterMap.VIRTUAL_KEYBOARD).getKeyboardType() != KeyCharacterMap.NUMERIC);
            menu.performShortcut(keyCode, ev, 0);
        }
        return true;
    }

    @Override
    public void dispatchMenuVisibilityChanged(boolean isVisible) {
        if (isVisible != this.lastMenuVisibility) {
            this.lastMenuVisibility = isVisible;
            int count = this.listeners.size();
            for (int index = 0; index < count; index++) {
                this.listeners.get(index).onMenuVisibilityChanged(isVisible);
            }
        }
    }

    private View createPanelView(Menu menu) {
        ensureListMenuPresenter(menu);
        // Returns null when there is no menu, no panel could be built (the menu is not a
        // MenuBuilder), or the panel has no items.
        return (menu == null || listMenuPresenter == null || listMenuPresenter.getAdapter().getCount() <= 0) ? null : (View) this.listMenuPresenter.getMenuView(toolbarPresenter.getViewGroup());
    }

    private void ensureListMenuPresenter(Menu menu) {
        // The panel is built once, on first use, and only for a MenuBuilder. Later calls reuse it
        // and do not add it to the menu again.
        if (listMenuPresenter == null && (menu instanceof MenuBuilder)) {
            MenuBuilder menuBuilder = (MenuBuilder) menu;
            Context context = toolbarPresenter.getContext();
            TypedValue typedValue = new TypedValue();
            // The panel theme is a copy of the toolbar context's theme. The popup theme is applied
            // first, then the panel list theme, or the compact menu style when none is set.
            // Working on a copy leaves the toolbar's own theme unchanged.
            Resources.Theme newTheme = context.getResources().newTheme();
            newTheme.setTo(context.getTheme());
            newTheme.resolveAttribute(R.attr.actionBarPopupTheme, typedValue, true);
            if (typedValue.resourceId != 0) {
                newTheme.applyStyle(typedValue.resourceId, true);
            }
            newTheme.resolveAttribute(R.attr.panelMenuListTheme, typedValue, true);
            if (typedValue.resourceId != 0) {
                newTheme.applyStyle(typedValue.resourceId, true);
            } else {
                newTheme.applyStyle(R.style.Theme_AppCompat_CompactMenu, true);
            }
            // The wrapper is created with theme id 0, and its theme is then overwritten with the
            // one built above.
            Context contextThemeWrapper = new ContextThemeWrapper(context, 0);
            contextThemeWrapper.getTheme().setTo(newTheme);
            listMenuPresenter = new ListMenuPresenter(contextThemeWrapper, R.layout.abc_list_menu_item_layout);
            listMenuPresenter.setCallback(new PanelMenuPresenterCallback());
            menuBuilder.addMenuPresenter(listMenuPresenter);
        }
    }

    private Menu ensureMenu() {
        if (!menuCreated) {
            // The callbacks are installed before getMenu is read, so even the first menu reports
            // closings and mode changes through them.
            toolbarPresenter.setMenuCallbacks(new ClosingCallback(), new MenuBuilderCallback());
            menuCreated = true;
        }
        return this.toolbarPresenter.getMenu();
    }

    /**
     * Passes every call to the original callback and adds two things: the one-time prepared-menu
     * notice and the options-panel view.
     */
    class ToolbarWindowCallback extends WindowCallbackWrapper {

        public ToolbarWindowCallback(Window.Callback callback) {
            super(callback);
        }

        @Override
        public boolean onPreparePanel(int featureId, View v, Menu menu) {
            boolean onPreparePanel = super.onPreparePanel(featureId, v, menu);
            if (onPreparePanel && !menuPrepared) {
                toolbarPresenter.setMenuPrepared();
                menuPrepared = true;
            }
            return onPreparePanel;
        }

        @Override
        public View onCreatePanelView(int featureId) {
            View view = null;
            switch (featureId) {
                case Window.FEATURE_OPTIONS_PANEL:
                    Menu menu = toolbarPresenter.getMenu();
                    // The list panel is built only when the menu both prepares and opens.
                    // Otherwise control falls through to the default case and the wrapped callback
                    // supplies the view. A null from createPanelView is returned as is.
                    if (onPreparePanel(featureId, null, menu) && onMenuOpened(featureId, menu)) {
                        view = createPanelView(menu);
                        break;
                    }
                default:
                    view = super.onCreatePanelView(featureId);
                    break;
            }
            return view;
        }
    }

    /**
     * Returns false for item selections so they are not consumed here. Clicks reach the window
     * callback through menuItemListener.
     */
    final class MenuBuilderCallback implements MenuBuilder.Callback {

        private MenuBuilderCallback() {
        }

        @Override
        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
            return false;
        }

        @Override
        public void onMenuModeChange(MenuBuilder menu) {
            if (windowCallback != null) {
                // A mode change while the overflow is showing reports the panel as closed.
                // Otherwise the menu is reported opened only if the callback prepares it.
                if (toolbarPresenter.isOverflowMenuShowing()) {
                    windowCallback.onPanelClosed(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu);
                } else if (windowCallback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
                    windowCallback.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu);
                }
            }
        }
    }

    final class PanelMenuPresenterCallback implements MenuPresenter.Callback {

        private PanelMenuPresenterCallback() {
        }

        @Override
        public void onCloseMenu(MenuBuilder menu, boolean allClosing) {
            if (windowCallback != null) {
                windowCallback.onPanelClosed(Window.FEATURE_OPTIONS_PANEL, menu);
            }
        }

        @Override
        public boolean onOpenSubMenu(MenuBuilder menu) {
            if (!(menu != null || windowCallback == null)) {
                windowCallback.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
            }
            return true;
        }
    }

    final class ClosingCallback implements MenuPresenter.Callback {

        /**
         * Set while a close is being handled. A nested onCloseMenu from dismissPopupMenus then
         * does nothing, so onPanelClosed is sent once per close.
         */
        private boolean running;

        private ClosingCallback() {
        }

        @Override
        public boolean onOpenSubMenu(MenuBuilder menu) {
            // Submenus count as handled only when a window callback exists.
            boolean result = false;
            if (windowCallback != null) {
                windowCallback.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu);
                result = true;
            }
            return result;
        }

        @Override
        public void onCloseMenu(MenuBuilder menu, boolean allClosing) {
            if (!this.running) {
                this.running = true;
                toolbarPresenter.dismissPopupMenus();
                if (windowCallback != null) {
                    windowCallback.onPanelClosed(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu);
                }
                this.running = false;
            }
        }
    }
}
