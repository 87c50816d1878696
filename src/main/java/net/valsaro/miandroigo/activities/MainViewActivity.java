/*
 * Drives the main consumption screen: it builds a toolbar, a navigation drawer listing accounts
 * and a four-page tab pager, then loads the selected account's stored snapshot through a
 * LoaderManager loader and hands the result to the summary, calls, stats and data fragments.
 * Account selection comes from the launching intent, saved state or the stored default, and every
 * switch goes through selectAccount, which hides the content and reloads the loader. Network
 * refreshes run in an AccountUpdateTask whose start, complete and fail callbacks update the status
 * bar and update button, and a completed refresh re-selects the account so the loader runs again.
 * Results from child activities and dialogs feed back into the same loading path.
 */
package net.valsaro.miandroigo.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;

import daltevel.Account;
import daltevel.DrawerAccountListAdapter;
import daltevel.AccountSnapshot;
import daltevel.AccountUpdateTask;
import daltevel.ApiLevel;
import daltevel.AppPreferences;
import daltevel.CacheRefreshTask;
import daltevel.CheckAppUpdateTask;
import daltevel.DownloadTracker;
import daltevel.ErrorMessages;
import daltevel.ExtrasOptionsDialog;
import daltevel.HelpOverlayDialog;
import daltevel.HttpVersionException;
import daltevel.ImageLoadTask;
import daltevel.Logger;
import daltevel.LocaleManager;
import daltevel.MonthCursor;
import daltevel.NotAcceptableException;
import daltevel.NotificationHelper;
import daltevel.PageChangeDispatcher;
import daltevel.PasswordAskDialog;
import daltevel.PasswordChangeDialog;
import daltevel.PayloadSendTask;
import daltevel.PaymentRequiredException;
import daltevel.PhoneMasker;
import daltevel.ProgressToggle;
import daltevel.ReminderScheduler;
import daltevel.ResponseException;
import daltevel.SummaryLoader;
import daltevel.SummaryStats;
import daltevel.SyncScheduler;
import daltevel.SyncStatusController;
import daltevel.TabsAdapter;
import daltevel.TaskUtils;
import daltevel.TipsHelper;
import daltevel.UpdateDialog;
import daltevel.ValueSelectedListener;
import daltevel.WidgetColorTheme;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.fragments.CallDetailsFragment;
import net.valsaro.miandroigo.fragments.DataDetailsFragment;
import net.valsaro.miandroigo.fragments.StatsFragment;
import net.valsaro.miandroigo.fragments.SummaryFragment;
import net.valsaro.miandroigo.security.Poseidon;
import net.valsaro.miandroigo.utils.AppUtils;

/**
 * Main activity to show current consumption information.
 */
@SuppressLint("HandlerLeak")
public class MainViewActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<SummaryLoader.SummaryResult>, View.OnClickListener,
        AdapterView.OnItemSelectedListener, ExtrasOptionsDialog.SaveListener, ValueSelectedListener, CheckAppUpdateTask.Listener, AccountUpdateTask.AccountUpdateListener {

    /**
     * Static, so decryption runs once per process and later instances reuse deviceKey, baseUrl and
     * billingUrl; it becomes true only after both URLs decrypt without an exception.
     */
    private static boolean keysReady = false;
    /**
     * Token from Poseidon.getToken, substituted for every "%V%" placeholder in the decrypted URLs.
     */
    private static String deviceKey = "";
    private static String baseUrl = "";
    private static String billingUrl = "";

    /**
     * Null until initViews runs, so code that dereferences it relies on onCreate having taken the
     * non-forced-update branch.
     */
    private ViewRefs views;
    private Account currentAccount;
    private boolean welcomeShown = false;
    /**
     * Wall-clock time of the last onPause; 0 means the activity has not paused yet, which onResume
     * uses to skip the updated-since-pause check.
     */
    private long lastPauseTime = 0L;
    /**
     * Kept so startUpdate runs at most one update at a time and onDestroy can cancel it.
     */
    private AccountUpdateTask updateTask = null;
    /**
     * Colour the next toolbar transition starts from; after each transition it is replaced by the
     * new colour, so successive account switches fade from the previous theme.
     */
    private Drawable actionBarBackground = null;
    /**
     * True once a load has shown the tabs; onResume reloads the current account while it is false.
     */
    private boolean contentShown = false;
    /**
     * When true, setContentHidden keeps the loading panel shown no matter what is requested.
     */
    private boolean panelLocked = false;
    /**
     * Ensures at most one PayloadSendTask per activity instance, even across repeated failures.
     */
    private boolean errorReported = false;
    /**
     * Created lazily in animateBackground and reused for every later transition on older API
     * levels.
     */
    private Drawable.Callback drawableCallback = null;
    /**
     * Created on the thread that constructs the activity; the drawable callback posts and removes
     * animation frames through it.
     */
    private final Handler handler = new Handler();

    /**
     * Holds every view, adapter and toggle that initViews looks up, so the rest of the activity
     * reaches them through one reference.
     */
    static class ViewRefs {
        public ViewPager pager;
        public TabsAdapter pagerAdapter;
        public SyncStatusController statusBar;
        public PagerSlidingTabStrip tabStrip;
        public View loadingPanel;
        public View tabsLayout;
        public ProgressToggle updateButton;
        public ViewGroup toolbarBack;
        public DrawerLayout drawerLayout;
        public ExpandableListView accountList;
        public ActionBarDrawerToggle drawerToggle;
        public DrawerAccountListAdapter accountAdapter;
        /**
         * Mirrors the drawer state from the toggle callbacks; onPrepareOptionsMenu reads it to
         * hide the update item while the drawer is open.
         */
        public boolean drawerOpen = false;

        private ViewRefs() {
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Runs before any UI work, so background sync is scheduled even when a forced update
        // finishes the activity below.
        SyncScheduler.scheduleSync(this);

        // Prepopulate cache for preferences
        AppPreferences.getInstance(this);
        // Apply the stored language to the base context
        LocaleManager.applyStoredLanguage(getBaseContext());

        // Register for download status changes
        DownloadTracker.from(this).register(this);

        // URLs are decrypted with Poseidon using the device token; if decryption throws, the
        // exception is discarded and keysReady stays false, so the next onCreate tries again.
        if (!keysReady) {
            deviceKey = Poseidon.getToken(getApplicationContext());

            try {
                baseUrl = Poseidon.decryptString("oCcQTBaud2W+JDhoa1zrP/76jw7SqIFmof2RVES38Wfx6QhkpKWmOFVq/kAKfXJuiqtKZZs2qJXQXFdpinh9mA==", "90IKPBzw2MhS5saZmqemew==").replace("%V%", deviceKey);
                billingUrl = Poseidon.decryptString("lb4gYZA0IwvqQ1gogNyYewXmQiBgykkXGUy7u8umHIYjEHzEK8GcW3dQVNqRvj1TC2Anwzqpwdvdqop4bZYugA==", "MYZVvTNAjyxWVbYQVdXkkQ==").replace("%V%", deviceKey);
                keysReady = true;
                // On non-modern API levels the base URL gets the "Legacy" suffix appended once,
                // after the token substitution.
                if (!ApiLevel.isModern()) {
                    baseUrl = baseUrl + "Legacy";
                }
            } catch (Exception ex) {
            }
        }

        ReminderScheduler.init(getApplicationContext());

        // A stored forced-update flag shows a toast and finishes before initViews, so no views or
        // account loading are set up in that case.
        if (AppPreferences.getInstance(getApplicationContext()).isUpdateForced()) {
            Toast.makeText(this, R.string.ur_text, Toast.LENGTH_LONG).show();
            this.finish();
        } else {
            // Check if we need to update application
            if (CheckAppUpdateTask.isCheckDue(this)) {
                CheckAppUpdateTask udpCheck = new CheckAppUpdateTask(this);
                udpCheck.execute(this);
            }

            // Views must exist before loadAccount, because selectAccount hides content and the
            // loader callbacks write into the fragments and status bar.
            initViews();

            // Load account and update data if needed
            loadAccount(savedState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The user name stored here is read back by loadAccount when the relaunch intent carries
        // no account.
        super.onSaveInstanceState(outState);
        if (this.currentAccount != null) {
            outState.putString("account", currentAccount.getUserName());
        }
    }

    //Load account depending on the context we started the app
    private void loadAccount(Bundle savedState) {
        // EULA acceptance is checked first, so no account is loaded until it is accepted;
        // acceptance comes back through onActivityResult and calls this method again with null
        // state.
        boolean eulaAccepted = AppPreferences.getInstance(getApplicationContext()).isEulaAccepted();
        String account = getAccountFromIntent(getIntent());

        // An account in the intent wins over the saved one; for example an intent naming account A
        // and saved state naming B loads A.
        if (account == null && savedState != null) {
            account = savedState.getString("account");
        }

        if (!eulaAccepted) {
            EULAActivity.startEula(this);
        } else if ((account != null) && (account.length() > 0)) {
            // If findAccount returns null, selectAccount ignores it and nothing is loaded.
            this.currentAccount = AppPreferences.getInstance(getApplicationContext()).findAccount(account, false);
            selectAccount(this.currentAccount);
        } else {
            this.currentAccount = AppPreferences.getInstance(getApplicationContext()).getDefaultAccount();
            if (this.currentAccount == null) {
                // Debe agregarse la primera cuenta de miV
                LoginActivity.startAddFirstAccount(this);
            } else {
                selectAccount(this.currentAccount);
            }
        }
    }

    // Reads the account from the intent and clears the notification it came from
    private String getAccountFromIntent(Intent intent) {
        // Both extras are optional: a missing account yields null and a missing notification id
        // yields -1, which skips the cancel.
        String account = intent.getStringExtra("account");
        int idAux = intent.getIntExtra("notification", -1);
        if (idAux >= 0) {
            // Started from a notification. Remove it
            NotificationHelper.cancelNotification(this, idAux);
        }

        return account;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every case returns or breaks, so only the 5001 case reaches the menu invalidation below.
        switch (requestCode) {
            case 1001:
                // Only result code 1 marks the EULA accepted and continues loading; any other
                // result closes the activity.
                if (resultCode == 1) {
                    AppPreferences.getInstance(this).setEulaAccepted(true);
                    loadAccount(null);
                } else {
                    finish();
                }
                return;
            case 3001:
                // A positive result reloads the account from the default and refreshes the drawer;
                // zero or negative finishes the activity.
                if (resultCode > 0) {
                    loadAccount(null);
                    refreshDrawerList();
                } else {
                    finish();
                }
                return;
            case 3002:
                if (resultCode > 0) {
                    refreshDrawerList();
                }
                return;
            case 3003:
                // Result 3004 with a current account re-reads the account from preferences and
                // starts a fresh update; any other outcome finishes the activity.
                if (resultCode == 3004 && currentAccount != null) {
                    currentAccount = AppPreferences.getInstance(this).findAccount(currentAccount.getUserName(), true);
                    startUpdate();
                } else {
                    finish();
                }
                return;
            case 5001:
                if (data != null) {
                    // A language or privacy change finishes this instance and starts a new one, so
                    // the whole screen is rebuilt with the new settings.
                    if (data.getBooleanExtra("langChanged", false) || data.getBooleanExtra("privacyChanged", false)) {
                        finish();
                        startActivity(new Intent(this, MainViewActivity.class));
                    }
                    if (data.getBooleanExtra("showvatChanged", false)) {
                        getSummaryFragment().refreshTaxes();
                    }
                    if (data.getBooleanExtra("accountsChanged", false)) {
                        if (views.drawerLayout != null) {
                            refreshDrawerList();
                        }
                        // If current account doesn't exists any more ...
                        if ((currentAccount == null) || (AppPreferences.getInstance(this).findAccount(currentAccount.getUserName(), true) == null)) {
                            // ... select other account
                            loadAccount(null);
                        }
                    }
                }
                // Rebuilds the options menu after settings changes on Honeycomb and later;
                // exceptions from the call are discarded.
                if (ApiLevel.isHoneycombOrLater()) {
                    try {
                        invalidateOptionsMenu();
                    } catch (Exception ex) {
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Gives the existing adapter the current account list, then expands every group again, since
     * groups are shown permanently expanded.
     */
    private void refreshDrawerList() {
        if (views.accountList != null && views.drawerLayout != null && views.accountAdapter != null) {
            views.accountAdapter.setGroups(AppPreferences.getInstance(this).getAccounts(true));
            views.accountAdapter.notifyDataSetChanged();
            // Expand all
            int cnt = views.accountAdapter.getGroupCount();
            for (int i = 0; i < cnt; i++) {
                views.accountList.expandGroup(i);
            }
        }
    }

    private void setupDrawerList() {
        if (views.accountList != null && views.drawerLayout != null) {
            // The adapter is stored in views so refreshDrawerList can later swap its groups
            // without recreating it.
            final DrawerAccountListAdapter adapter = new DrawerAccountListAdapter(this, AppPreferences.getInstance(this).getAccounts(false));
            views.accountAdapter = adapter;
            views.accountList.setAdapter(adapter);

            // Tapping a group switches to that account unless it is already current; returning
            // isGroupExpanded consumes clicks on expanded groups so they stay open.
            views.accountList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
                // Automatically switch to the new account selected
                Account account = (Account) adapter.getGroup(groupPosition);
                if (currentAccount == null || !currentAccount.getUserName().equals(account.getUserName())) {
                    selectAccount(account);
                }
                // Keep expanded groups from collapsing
                return parent.isGroupExpanded(groupPosition);
            });

            // Child 0 opens the options dialog for that group's account and child 1 opens billing;
            // other child positions do nothing.
            views.accountList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                Account group = (Account) adapter.getGroup(groupPosition);
                switch (childPosition) {
                    case 0: {
                        // Options and setting for the selected account
                        new ExtrasOptionsDialog(MainViewActivity.this, group, MainViewActivity.this).show();
                        views.drawerLayout.closeDrawers();
                        break;
                    }
                    case 1: {
                        // Open billing window
                        if (AppPreferences.getInstance(MainViewActivity.this).hasPassword()) {
                            PasswordAskDialog.PasswordCallback cb = new PasswordAskDialog.PasswordCallback() {

                                @Override
                                public void onAccepted() {
                                    try {
                                        // Uses the static billingUrl, which holds its initial
                                        // value if decryption in onCreate failed; exceptions from
                                        // launching are discarded.
                                        BillingActivity.startBilling(MainViewActivity.this, group.getUserName(), billingUrl);
                                    } catch (Exception ex) {
                                    }
                                }

                                @Override
                                public void onCancelled() {
                                }
                            };
                            new PasswordAskDialog(MainViewActivity.this, cb).show();
                        } else {
                            try {
                                BillingActivity.startBilling(MainViewActivity.this, group.getUserName(), billingUrl);
                            } catch (Exception ex) {
                            }
                        }
                        break;
                    }
                }
                return parent.isGroupExpanded(groupPosition);
            });

            // Add account button at the bottom of the drawer
            views.drawerLayout.findViewById(R.id.navigation_add_account).setOnClickListener(v -> LoginActivity.startAddAccount(MainViewActivity.this));
            // Expand all
            int cnt = adapter.getGroupCount();
            for (int i = 0; i < cnt; i++) {
                views.accountList.expandGroup(i);
            }

            // Shows the cached version name prefixed with "v" at the bottom of the drawer.
            String currVersion = AppUtils.getCachedName(this);
            TextView versionView = (TextView) views.drawerLayout.findViewById(R.id.left_drawer_version);
            versionView.setText("v" + currVersion);
        }
    }

    private void setupToolbar(Toolbar toolbar) {
        // The listener returns false for every item, leaving toolbar menu clicks unconsumed.
        toolbar
                .setOnMenuItemClickListener(menuItem -> false);
        toolbar.inflateMenu(R.menu.main_menu);
    }

    @SuppressLint("NewApi")
    private void initViews() {
        // Must run before any findViewById; every view reference below comes from this layout.
        setContentView(R.layout.main_view);

        // TOOLBAR
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar(toolbar);

        views = new ViewRefs();
        views.toolbarBack = (ViewGroup) findViewById(R.id.toolbar_back);

        views.pager = (ViewPager) findViewById(R.id.pager);
        if (views.pager != null) {
            // The adapter also creates fragment instances that the get...Fragment methods fall
            // back on before the pager has attached them.
            TabsAdapter adapter = new TabsAdapter(this, getSupportFragmentManager());
            views.pagerAdapter = adapter;
            views.pager.setAdapter(adapter);

            PagerSlidingTabStrip tabIndicator = (PagerSlidingTabStrip) findViewById(R.id.titleIndicatorModern);
            if (tabIndicator != null) {
                tabIndicator.setViewPager(views.pager);
                // ViewPager holds a single page-change listener, so the dispatcher forwards each
                // event to both the tab strip and the adapter.
                PageChangeDispatcher dispatcher = new PageChangeDispatcher();
                dispatcher.addListener(tabIndicator.getPageListener());
                dispatcher.addListener(adapter);
                views.pager.setOnPageChangeListener(dispatcher);
                tabIndicator.notifyDataSetChanged();
                views.tabStrip = tabIndicator;
            }

            // With four pages, a limit of 3 on each side keeps every page alive, so all four
            // fragments can receive data regardless of the current tab.
            views.pager.setOffscreenPageLimit(3);
        }

        // Drawer Layout
        views.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        views.accountList = (ExpandableListView) findViewById(R.id.left_drawer_account_list);
        setupDrawerList();

        // Assumes the layout contains the drawer; unlike the pager, drawerLayout is not
        // null-checked here.
        views.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (ApiLevel.isModern()) {
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The two string resources are passed as the drawer's open and close accessibility
        // descriptions.
        views.drawerToggle = new ActionBarDrawerToggle(this, views.drawerLayout, toolbar, R.string.summary, R.string.calls) {

            @Override
            public void onDrawerClosed(View drawerView) {
                // Restores the app title and the masked number of the current account, then
                // rebuilds the menu so the update item reappears.
                views.drawerOpen = false;
                getSupportActionBar().setTitle(R.string.app_name);
                if (currentAccount != null) {
                    getSupportActionBar().setSubtitle(PhoneMasker.maskNumber(MainViewActivity.this, currentAccount.getUserName()));
                }
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                views.drawerOpen = true;
                // Clears the subtitle while the drawer covers the screen; invalidateOptionsMenu
                // makes onPrepareOptionsMenu hide the update item.
                getSupportActionBar().setSubtitle((CharSequence) null);
                invalidateOptionsMenu();

                // The drawer answers the new-menu hint, so TipsHelper stops showing it.
                AppPreferences.getInstance(MainViewActivity.this).clearNmhPending(false);
            }
        };
        views.drawerLayout.setDrawerListener(views.drawerToggle);

        views.loadingPanel = findViewById(R.id.loadingPanel);
        views.tabsLayout = findViewById(R.id.layoutTabs);

        TextView statusLabel = (TextView) findViewById(R.id.st_lastUpdateTime);
        View progressBar = findViewById(R.id.st_loadingImg);
        LinearLayout layStatus = (LinearLayout) findViewById(R.id.ly_status);
        // The status controller owns the last-update label, its progress indicator and the
        // container layout.
        views.statusBar = new SyncStatusController(getApplicationContext(), layStatus, statusLabel, progressBar);
    }

    private void updateContent(Account account, AccountSnapshot result, MonthCursor monthsCursor) {
        // Both branches only log; the result is handled below.
        if (result == null) {
            Logger.log("Los datos son NULL y deberian serlo. BIEN!!");
        } else {
            Logger.log("Los datos son !=NULL y NO deberian serlo. BIEN!!");
        }

        SummaryStats stats;

        // A null snapshot clears all four fragments with nulls, and each fragment is skipped if it
        // is not available yet.
        if (result == null) {
            SummaryFragment summary = getSummaryFragment();
            if (summary != null)
                summary.updateContent(null, null, null, 0L);

            CallDetailsFragment calls = getCallDetailsFragment();
            if (calls != null)
                calls.setCallData(null, null, null, null);

            StatsFragment statsFragment = getStatsFragment();
            if (statsFragment != null)
                statsFragment.setData(null, null);

            DataDetailsFragment dataS = getDataDetailsFragment();
            if (dataS != null)
                dataS.setData(null, null);
        } else {
            Logger.log("MainActivity updateContent con content del weno!!!");
            stats = result.getSummaryStats();
            SummaryFragment summary = getSummaryFragment();
            if (summary != null)
                summary.updateContent(account, result.getAccount(), stats, result.getTimestamp());

            CallDetailsFragment calls = getCallDetailsFragment();
            // The calls page is updated only when the snapshot carries summary stats; otherwise it
            // keeps its previous data.
            if (calls != null && stats != null)
                calls.setCallData(result.getDetailedCalls(), monthsCursor, stats, result.getAccount().getCallInfo());

            StatsFragment statsFragment = getStatsFragment();
            if (statsFragment != null)
                statsFragment.setData(account, stats);

            DataDetailsFragment dataS = getDataDetailsFragment();
            if (dataS != null)
                dataS.setData(result.getDetailedData(), result.getAccount().getDataInfo());

        }

        // Status precedence: an update in progress shows the spinner; otherwise a snapshot with a
        // positive timestamp shows that time, and a null snapshot clears the message. A snapshot
        // with timestamp 0 leaves the status bar unchanged.
        if (account != null) {
            if (DownloadTracker.from(this).isInProgress(account.getUserName())) {
                views.statusBar.startUpdating();
                if (views.updateButton != null) {
                    views.updateButton.setLoading(true);
                }
            } else {
                if ((result != null) && (result.getTimestamp() > 0)) {
                    views.statusBar.setLastUpdate(result.getTimestamp());
                    if (views.updateButton != null) {
                        views.updateButton.setLoading(false);
                    }
                } else if (result == null) {
                    views.statusBar.setMessage("");
                }
            }
        }
    }

    /**
     * Builds a two-layer transition from the previous background colour to newColor and returns it
     * so callers can start it; with animate false it shows the first layer until started.
     */
    private TransitionDrawable animateBackground(int newColor, boolean animate) {
        if (drawableCallback == null) {
            // The callback re-applies the drawable as the toolbar background on each invalidate
            // and routes frame scheduling through the activity's handler.
            drawableCallback = new Drawable.Callback() {
                @Override
                public void invalidateDrawable(Drawable who) {
                    views.toolbarBack.setBackgroundDrawable(who);
                }

                @Override
                public void scheduleDrawable(Drawable who, Runnable what, long when) {
                    handler.postAtTime(what, when);
                }

                @Override
                public void unscheduleDrawable(Drawable who, Runnable what) {
                    handler.removeCallbacks(what);
                }
            };
        }
        Drawable color = new ColorDrawable(newColor);
        if (actionBarBackground == null) {
            // First call starts from the default toolbar colour resource.
            actionBarBackground = getResources().getDrawable(R.color.default_actionbar);
        }
        TransitionDrawable back = new TransitionDrawable(new Drawable[]{actionBarBackground, color});
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Below API 17 the background is applied through the drawable callback
            back.setCallback(drawableCallback);
        } else {
            this.views.toolbarBack.setBackgroundDrawable(back);
        }
        if (animate) {
            // Transition lasts 200 ms.
            back.startTransition(200);
        }
        // The new colour becomes the starting layer of the next transition.
        this.actionBarBackground = color;
        return back;
    }

    @SuppressLint("NewApi")
    private void applyAccountTheme(Account account) {
        // Returns early only when a coloured action bar is unsupported and there is no tab strip;
        // if either is present the theme is applied.
        if (!ApiLevel.supportsColoredActionBar(this) && this.views.tabStrip == null) {
            return;
        }
        ActionBar actionbar = getSupportActionBar();
        if (actionbar == null) {
            return;
        }
        actionbar.setSubtitle(PhoneMasker.maskNumber(this, account));

        // The account's colour index selects a widget theme whose colour tints the toolbar, the
        // tab indicator and the underline.
        int themeColor = WidgetColorTheme.pickTheme(this, account.getColorIndex()).color;
        // Built without animation and started here, so the fade always runs over 200 ms.
        TransitionDrawable back = animateBackground(themeColor, false);
        if (back != null) {
            back.startTransition(200);
        }
        if (this.views.tabStrip != null) {
            this.views.tabStrip.setIndicatorColor(themeColor);
            this.views.tabStrip.setUnderlineColor(themeColor);
        }
    }

    private void setContentHidden(boolean newHidden) {
        // contentShown follows the request, while the views stay hidden whenever panelLocked is
        // true.
        this.contentShown = !newHidden;
        boolean panel = panelLocked ? true : newHidden;
        setViewsHidden(panel);
    }

    /**
     * Hiding shows the loading panel and hides pager and tab layout; for example hide=true gives
     * pager GONE, tabsLayout GONE, loadingPanel VISIBLE and tab strip INVISIBLE.
     */
    private void setViewsHidden(boolean hide) {
        int contentVisibility = hide ? View.GONE : View.VISIBLE;
        int panelVisibility = hide ? View.VISIBLE : View.GONE;
        if (views.tabStrip != null) {
            // The strip goes INVISIBLE instead of GONE, so it keeps its layout space while hidden.
            views.tabStrip.setVisibility(contentVisibility == View.GONE ? View.INVISIBLE : contentVisibility);
        }
        if (views.pager != null) {
            views.pager.setVisibility(contentVisibility);
        }
        if (views.tabsLayout != null) {
            views.tabsLayout.setVisibility(contentVisibility);
        }
        if (views.loadingPanel != null) {
            views.loadingPanel.setVisibility(panelVisibility);
        }
    }

    /**
     * Each fragment lookup uses the tag that FragmentPagerAdapter gives its pages,
     * "android:switcher:" + pager id + ":" + page index, falling back to the adapter's instance if
     * none is attached yet; without a pager the fragment comes from a fixed layout id.
     */
    public SummaryFragment getSummaryFragment() {
        SummaryFragment fragStats;

        if (this.views.pager != null) {
            // Page index 0 holds the summary.
            fragStats = (SummaryFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + views.pager.getId() + ":0");
            if (fragStats == null) {
                fragStats = this.views.pagerAdapter.getSummaryFragment();
            }
        } else {
            fragStats = (SummaryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_summary);
        }

        return fragStats;
    }

    public CallDetailsFragment getCallDetailsFragment() {
        CallDetailsFragment fragCalls;

        if (this.views.pager != null) {
            // Page index 1 holds call details.
            fragCalls = (CallDetailsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + this.views.pager.getId() + ":1");
            if (fragCalls == null) {
                fragCalls = this.views.pagerAdapter.getCallDetailsFragment();
            }
        } else {
            fragCalls = (CallDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_calls);
        }

        return fragCalls;
    }

    public StatsFragment getStatsFragment() {
        StatsFragment fragStats;

        if (this.views.pager != null) {
            // Page index 2 holds stats.
            fragStats = (StatsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + this.views.pager.getId() + ":2");
            if (fragStats == null) {
                fragStats = this.views.pagerAdapter.getStatsFragment();
            }
        } else {
            fragStats = (StatsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_stats);
        }

        return fragStats;
    }

    public DataDetailsFragment getDataDetailsFragment() {
        DataDetailsFragment fragStats;

        if (this.views.pager != null) {
            // Page index 3 holds data details.
            fragStats = (DataDetailsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + this.views.pager.getId() + ":3");
            if (fragStats == null) {
                fragStats = this.views.pagerAdapter.getDataDetailsFragment();
            }
        } else {
            fragStats = (DataDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_data);
        }

        return fragStats;
    }

    /**
     * Always yields a freshly created loader 0: on the first call it is initialised, later calls
     * destroy the old one and restart, so no stale result is delivered.
     */
    public synchronized SummaryLoader getAccountLoader() {
        Loader loader;

        if (getSupportLoaderManager().getLoader(0) == null) {
            getSupportLoaderManager().initLoader(0, null, this);
            loader = getSupportLoaderManager().getLoader(0);
        } else {
            getSupportLoaderManager().destroyLoader(0);
            getSupportLoaderManager().restartLoader(0, null, this);
            loader = getSupportLoaderManager().getLoader(0);
        }

        // The cast holds because onCreateLoader builds a SummaryLoader for id 0.
        return (SummaryLoader) loader;
    }

    @Override
    public void onValueSelected(int value) {
        // Only value 92 is acted on; onResult registers this activity under that value for forced
        // updates.
        if (value == 92) {
            // Sent by the forced update dialog
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Implements {@link AccountUpdateTask.AccountUpdateListener#start(Account, Object)}
     */
    @Override
    public void start(Account account, Object tag) {
        // Ignored while finishing or when the event concerns an account other than the one on
        // screen.
        if (!isFinishing() && currentAccount != null && currentAccount.getUserName().equals(account.getUserName())) {
            views.statusBar.startUpdating();
            if (views.updateButton != null) {
                views.updateButton.setLoading(true);
            }
        }
    }

    /**
     * Implements
     * {@link AccountUpdateTask.AccountUpdateListener#complete(Account, AccountSnapshot, Object)}
     */
    @Override
    public void complete(Account account, AccountSnapshot result, Object tag) {
        if (!isFinishing()) {
            if ((currentAccount != null) && currentAccount.getUserName().equals(account.getUserName())) {
                // The time shown comes from the current account's configuration, not from the
                // snapshot passed in.
                views.statusBar.setLastUpdate(currentAccount.getConfiguration().getLastUpdate());
                if (views.updateButton != null) {
                    views.updateButton.setLoading(false);
                }
                // Re-selecting restarts the loader, so the fragments show the data the update just
                // stored.
                selectAccount(currentAccount);
            }
            // A snapshot reporting isRefreshed shows the incomplete-update toast for any account,
            // not just the current one.
            if (result.isRefreshed()) {
                Toast.makeText(this, R.string.err_update_incomplete, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Implements {@link AccountUpdateTask.AccountUpdateListener#fail(Account, Exception, Object)}
     */
    @Override
    public void fail(Account account, Exception ex, Object tag) {
        if (!isFinishing()) {
            if (views.updateButton != null) {
                views.updateButton.setLoading(false);
            }
            if (views.statusBar != null) {
                views.statusBar.setUpdating(false);
            }

            // These two exception types divert to dedicated screens instead of a toast:
            // PaymentRequiredException to recaptcha for the current account,
            // NotAcceptableException to the password change dialog.
            if (ex instanceof PaymentRequiredException) {
                LoginActivity.startRecaptcha(this, currentAccount.getUserName());
            } else if (ex instanceof NotAcceptableException) {
                new PasswordChangeDialog(this).show();
            } else {
                String message = ErrorMessages.errorMessage(this, ex);
                // Falls back to a generic failure text when ErrorMessages has no message for the
                // exception.
                if (message == null) {
                    message = getString(R.string.err_update_failed);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                // HttpVersionException is checked before ResponseException, and either sends one
                // payload per activity instance.
                if (!errorReported && (ex instanceof HttpVersionException)) {
                    new PayloadSendTask(this, (HttpVersionException) ex).execute();
                    errorReported = true;
                } else if (!errorReported && (ex instanceof ResponseException)) {
                    new PayloadSendTask(this, (ResponseException) ex).execute();
                    errorReported = true;
                }
            }
        }
    }

    @Override
    public Loader<SummaryLoader.SummaryResult> onCreateLoader(int arg0, Bundle arg1) {
        // Only id 0 produces a loader; any other id returns null.
        return arg0 == 0 ? new SummaryLoader(this) : null;
    }

    @Override
    public void onLoadFinished(Loader<SummaryLoader.SummaryResult> loader, SummaryLoader.SummaryResult result) {
        // A stored snapshot is shown directly and the drawer is closed; when the snapshot is
        // missing an update is started unless one is already in progress for that account, and the
        // available data is shown meanwhile.
        if ((result.account != null) && !result.accountMissing) {
            this.currentAccount = result.account;
            applyAccountTheme(this.currentAccount);
            updateContent(result.account, result.summary, result.stats);
            if (views.drawerLayout != null) {
                views.drawerLayout.closeDrawers();
            }
        } else if ((result.account != null) && result.accountMissing) {
            // We need to trigger update
            this.currentAccount = result.account;
            if (!DownloadTracker.from(this).isInProgress(result.account.getUserName())) {
                Logger.log("Arrancar update desde onLoadFinished");
                startUpdate();
            }
            applyAccountTheme(this.currentAccount);
            updateContent(result.account, result.summary, result.stats);
        }

        // Content is revealed only on success; on failure the loading panel set by selectAccount
        // stays visible.
        if (result.success) {
            setContentHidden(false);
            HelpOverlayDialog.showIfNeeded(this, 0);
            // The tip is shown once per activity instance, on its first successful load.
            if (!this.welcomeShown) {
                TipsHelper.showTip(this);
                this.welcomeShown = true;
            }
            if (views != null && views.tabStrip != null) {
                int position = views.pager.getCurrentItem();
                // Two synthetic scroll events at the current page, ending at offset 0, make the
                // strip position its indicator on that page.
                views.tabStrip.getPageListener().onPageScrolled(position, 1.0f, 0);
                views.tabStrip.getPageListener().onPageScrolled(position, 0.0f, 0);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<SummaryLoader.SummaryResult> arg0) {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the update action is hidden while the drawer is open; other items are unaffected.
        if (views.drawerLayout != null) {
            boolean drawerOpen = views.drawerOpen;
            MenuItem updateItem = menu.findItem(R.id.menu_update_ab);
            if (updateItem != null) {
                updateItem.setVisible(!drawerOpen);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Apply the stored language to the base context
        LocaleManager.applyStoredLanguage(getBaseContext());
        getMenuInflater().inflate(R.menu.main_menu, menu);
        if (menu.findItem(R.id.menu_update_ab) != null) {
            View updateIcon = menu.findItem(R.id.menu_update_ab).getActionView();
            updateIcon.setOnClickListener(this);
            // Wraps the action view's loading and idle images so the update button can flip
            // between them; its state is set from the download tracker, since the menu can be
            // rebuilt during an update.
            views.updateButton = new ProgressToggle(updateIcon, updateIcon.findViewById(R.id.ab_update_loading), updateIcon.findViewById(
                    R.id.ab_update_updateimg));
            if (currentAccount != null && DownloadTracker.from(this).isInProgress(currentAccount.getUserName())) {
                views.updateButton.setLoading(true);
            } else {
                views.updateButton.setLoading(false);
            }
        }
        // Routes every item's click straight to onOptionsItemSelected.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return MainViewActivity.this.onOptionsItemSelected(item);
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first, so the home button opens the drawer; only
        // unconsumed items reach the switch.
        if (views.drawerToggle == null || !views.drawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.menu_prefs:
                    try {
                        OptionsActivity.launch(this);
                    } catch (Exception ex) {
                    }
                    break;
                default:
                    break;
            }
        }

        // Returns true for every item, including ones the switch ignores.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.log("On new intent!!");

        // From notification
        String account = getAccountFromIntent(intent);
        // Nothing happens when the intent names no account or names the one already on screen.
        if ((account == null) || ((currentAccount != null) && currentAccount.getUserName().equals(account))) {
            return;
        }

        // An account not found in preferences is ignored and the current one stays.
        Account acc = AppPreferences.getInstance(this).findAccount(account, true);
        if (acc != null) {
            try {
                // If the current account is the same that we need to show, don't do anything
                if ((currentAccount != null) && acc.getUserName().equals(currentAccount.getUserName())) {
                    return;
                }
            } catch (Exception ex) {
            }
            selectAccount(acc);
        }
    }

    /**
     * Select the account to load data and update if needed
     *
     * @param account account to select
     */
    public void selectAccount(Account account) {
        // A null account is ignored; otherwise content is hidden until onLoadFinished reveals it.
        if (account != null) {
            currentAccount = account;
            setContentHidden(true);
            // reload is called on a newly restarted loader, so each selection triggers a new load.
            getAccountLoader().reload(account);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This id belongs to the update action view that onCreateOptionsMenu registers with
            // this listener.
            case R.id.ab_update_lo:
                startUpdate();
                break;
            default:
                break;
        }
    }

    /**
     * Callback used to populate account data when a new account is selected.
     *
     * @param parent parent view
     * @param v      view of the item selected
     * @param pos    position
     * @param id     identifier
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        // Takes the account from the adapter view's current selection instead of from pos.
        Account account = (Account) parent.getSelectedItem();
        selectAccount(account);
    }

    /**
     * Called when no items are selected (ignored)
     *
     * @param arg0 parent
     */
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * On pause we keep the time to check the last update on resume and refresh the
     * summary if needed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Read by onResume and compared with the account's last update time.
        this.lastPauseTime = System.currentTimeMillis();
    }

    /**
     * Sync on resume if needed
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The login screen stores a changed PIN on the account in AppPreferences' list.
        if (currentAccount != null) {
            // Re-reading picks up changes saved by other screens; if the account no longer exists
            // it becomes null and nothing is reloaded.
            currentAccount = AppPreferences.getInstance(this).findAccount(currentAccount.getUserName(), false);
        }

        // If the account was updated after the last pause, it is reloaded and the first tab is
        // shown. Otherwise it is reloaded whenever contentShown is false.
        if ((currentAccount != null) && (this.lastPauseTime > 0) && (currentAccount.getConfiguration()
                .getLastUpdate() > this.lastPauseTime)) {
            // Reload account because has been updated since last pause
            selectAccount(currentAccount);
            if ((views != null) && (views.pager != null)) {
                views.pager.setCurrentItem(0);
            }
        } else if ((!this.contentShown) && (currentAccount != null)) {
            selectAccount(currentAccount);
        }
    }

    /**
     * On destroy->Stop update
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister from download status changes
        DownloadTracker.from(this).unregister(this);
        cancelUpdate();
    }

    /**
     * Start update task if not already running
     */
    public void startUpdate() {
        // A new task is created only when none exists or the previous one is no longer running, so
        // repeated taps never start parallel updates.
        if (this.updateTask == null || !TaskUtils.isRunning(this.updateTask)) {
            this.updateTask = new AccountUpdateTask(this, currentAccount);
            this.updateTask.execute();
        }
    }

    /**
     * Cancel running task if any
     */
    public void cancelUpdate() {
        if (this.updateTask != null && TaskUtils.isRunning(this.updateTask)) {
            // The task is asked to cancel only while TaskUtils reports it running.
            this.updateTask.cancel(false);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (views.drawerToggle != null) {
            // Syncs the toggle's indicator with the drawer state once restored state has been
            // applied.
            views.drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (views.drawerToggle != null) {
            // Lets the drawer toggle adjust to the new configuration.
            views.drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onSaved(Account account, ExtrasOptionsDialog.SaveResult result) {
        // Only saves for the account on screen are acted on, and only when the dialog reports a
        // change.
        if (currentAccount != null && account != null && currentAccount.getUserName().equals(account.getUserName())) {

            if (result.changed && !isFinishing()) {
                refreshDrawerList();
                // Update color
                currentAccount.setColorIndex(account.getColorIndex());
                // Update content
                selectAccount(currentAccount);
                new CacheRefreshTask().execute(this);
            }
        }
    }

    @Override
    public void onResult(CheckAppUpdateTask.UpdateResult result) {
        if (result.updateAvailable) {
            UpdateDialog dlg = new UpdateDialog(this, result);
            // For forced updates the dialog reports value 92 to onValueSelected, which finishes
            // the activity.
            if (result.forceUpdate) {
                dlg.setListener(92, this);
            }
            dlg.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 95) {
            boolean cleanCache = false;
            // Assumes grantResults matches permissions in length; one granted permission is
            // enough, for example two requested with one granted still clears the caches.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    cleanCache = true;
                }
            }
            if (cleanCache) {
                // After clearing image caches the call and stats pages are redrawn.
                ImageLoadTask.clearCaches();
                getCallDetailsFragment().refresh();
                getStatsFragment().refreshView();
            }
        }
    }
}
