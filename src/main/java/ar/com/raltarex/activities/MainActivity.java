/*
 * Main screen of the app: a four-tab pager (directory, favorites, call log, notifications), a
 * navigation drawer, and the onboarding balloons for the search button and the weather bar.
 * Preferences live in two stores. A private named file holds the onboarding and first-login flags,
 * and the default preferences hold the account fields and the last notification refresh time;
 * logout clears only the default store. Notifications are fetched from the API at most every five
 * minutes, or at once when a push intent arrives, and new ones are saved into the local database.
 * Every badge update recounts unread rows there. EventBus callbacks handle session expiry,
 * notification changes, weather lists and location requests, and permission results are matched by
 * request code: 1 for contacts, 4 for location.
 */
package ar.com.raltarex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;
import ar.com.raltarex.events.CallLogResult;
import ar.com.raltarex.events.NotificationHolder;
import ar.com.raltarex.events.PojoListHolder;
import ar.com.raltarex.fragments.CallLogFragment;
import ar.com.raltarex.fragments.CompanyListFragment;
import ar.com.raltarex.fragments.BaseFragment;
import ar.com.raltarex.fragments.FavoritesFragment;
import ar.com.raltarex.fragments.NotificationListFragment;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.ListItem;
import ar.com.raltarex.db.Notification;
import ar.com.raltarex.db.Selectable;
import ar.com.raltarex.db.Service;
import ar.com.raltarex.db.TitledItem;
import ar.com.raltarex.db.UserCompany;
import ar.com.raltarex.utils.LocationHelper;
import ar.com.raltarex.net.pojo.NotificationPojo;
import ar.com.raltarex.net.pojo.UserPojo;
import ar.com.raltarex.services.AnalyticsTracker;
import ar.com.raltarex.services.ApiService;
import ar.com.raltarex.services.AppUtils;
import ar.com.raltarex.services.gcm.GcmIntentService;
import ar.com.raltarex.views.LocationPermissionEvent;
import ar.com.raltarex.views.LocationSettingsEvent;
import ar.com.raltarex.views.WeatherView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends BaseSignInActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        CompanyListFragment.CompanySelectedListener,
        FavoritesFragment.Listener {

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Checked when the import item is picked, requested in requestContactsPermission, and tested
     * for rationale in onRequestPermissionsResult, so all three always refer to the same
     * permission.
     */
    private static String CONTACTS_PERMISSION = Manifest.permission.READ_CONTACTS;
    private ViewPager viewPager;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    /**
     * The private file named in onCreate, not the default preferences, so the flags kept here
     * survive the clear done in logout.
     */
    private SharedPreferences preferences;

    private WeatherView weatherView;
    /**
     * Shown at most once: showWeatherOnboarding records it as shown when it is displayed, not when
     * it is closed.
     */
    private View weatherOnboardingBalloon;

    /**
     * Custom view of the fourth tab; updateNotificationBadge toggles its badge child, and that
     * method does nothing while this field is still null.
     */
    private View tabBadgeView;
    private View rootLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // rootLayout is looked up right after the layout is set because the snackbars and
        // getContentContainer need it.
        setContentView(R.layout.activity_main);
        rootLayout = findViewById(R.id.activity_main_layout);
        preferences = getSharedPreferences("ar.com.raltarex", Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install with nothing stored counts as a first login.
        boolean isFirstLogin = preferences.getBoolean("firstLogin", true);

        weatherView = (WeatherView) findViewById(R.id.weather_bar);
        weatherOnboardingBalloon = findViewById(R.id.weather_onboarding_balloon);
        findViewById(R.id.map_onboarding_ballon_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weatherOnboardingBalloon.setVisibility(View.GONE);
            }
        });
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle("");

        // Needed before setupDrawer, which calls getSupportActionBar() and would fail if no
        // toolbar had been installed as the action bar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        findViewById(R.id.activity_companies_search_bar).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startSearchActivity();
                    }
                });

        final SectionsPagerAdapter sectionsPagerAdapter =
                new SectionsPagerAdapter(getSupportFragmentManager());

        // drawerLayout must be assigned before setupDrawer runs, since the toggle is built around
        // it.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        setupDrawer();

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(sectionsPagerAdapter);

        // The tabs are added in the same order as SectionsPagerAdapter positions 0 to 3, and both
        // listeners below rely on tab index and page index being equal.
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_tab_contact));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_tab_favorite));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_tab_recent));

        // Inflated without a parent so it can become a tab's custom view; the badge inside starts
        // in whatever visibility the layout gives it until onResume recounts.
        tabBadgeView = LayoutInflater.from(this).inflate(R.layout.tab_badge, null, false);
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabBadgeView));

        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);

        // These two listeners keep the pager and the tabs in step both ways: swiping moves the
        // indicator, and tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        AppUtils.deleteScheduledFiles(this);

        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(app);
        // Alerts are on unless the user turned them off, because the default is true, and GCM
        // registration is redone or undone each time the screen is created.
        if (s.getBoolean(getString(R.string.pref_alerts_enabled), true)) {
            ApiService.startRegisterGcm(app);
        } else {
            ApiService.startUnregisterGcm(app);
        }

        // The flag is written with commit(), which writes at once, before the search screen opens.
        // Request code 1000 makes onActivityResult show the weather onboarding once the user comes
        // back. A signed-in first login skips the search screen and shows the weather balloon
        // directly.
        if (isFirstLogin && app.isAnonymous()) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("firstLogin", false);
            editor.commit();

            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("first_time", true);
            startActivityForResult(intent, 1000);
        } else {
            showWeatherOnboarding();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearchActivity();
            }
        });

        showFabOnboarding();
    }

    /**
     * Shows the search-button balloon until its close icon is tapped. Only that tap stores the
     * flag, so the balloon comes back on each creation until it is dismissed.
     */
    private void showFabOnboarding() {
        final View balloon = findViewById(R.id.fab_onboarding_ballon);
        ImageView closeFABBallon = (ImageView) findViewById(R.id.fab_onboarding_ballon_close);

        final boolean wasFabOnboardingShown = preferences.getBoolean("FabOnBoardingWasShown", false);
        balloon.setVisibility(wasFabOnboardingShown ? View.GONE : View.VISIBLE);

        closeFABBallon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().putBoolean("FabOnBoardingWasShown", true).apply();
                balloon.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Records in the private file that the search entry was used, then opens search with no
     * extras. The search bar and the button both come here, unlike the first-login launch, which
     * passes first_time.
     */
    private void startSearchActivity() {
        SharedPreferences settings = getSharedPreferences("ar.com.raltarex",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("fabPressed", true);
        editor.commit();
        Intent search = new Intent(this, SearchActivity.class);
        startActivity(search);
    }

    private void showWeatherOnboarding() {
        // Stores the shown flag at the moment of display, so the balloon appears on one creation
        // only, even if the user never closes it.
        boolean wasWeatherOnBoardingShow = preferences.getBoolean("WeatherOnBoardingWasShown", false);
        if (!wasWeatherOnBoardingShow) {
            weatherOnboardingBalloon.setVisibility(View.VISIBLE);
            preferences.edit().putBoolean("WeatherOnBoardingWasShown", true).apply();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 1000 is the first-login search launch from onCreate. 999 is a location-settings result
        // passed to the weather bar, where any result other than RESULT_CANCELED counts as
        // enabled.
        if (1000 == requestCode) {
            showWeatherOnboarding();
        } else if (999 == requestCode) {
            if (resultCode != Activity.RESULT_CANCELED) {
                weatherView.onLocationSettingsEnabled();
            } else {
                weatherView.onLocationSettingsDenied();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getIntent() returns the launching intent, since onNewIntent does not call setIntent. Its
        // action was already cleared by handleIntent, so a push is not handled twice from here.
        // The badge is then reset from the database count.
        handleIntent(getIntent());
        long numberOfUnread = AppQueries.countUnreadNotifications(app.getDatabase());
        updateNotificationBadge(numberOfUnread);
    }

    /**
     * Builds the drawer toggle with its own indicator turned off and the menu icon set by hand, so
     * taps on the navigation icon reach the custom listener below, which opens or closes the left
     * drawer.
     */
    private void setupDrawer() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.drawer_open, R.string.drawer_close) {
        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_menu);
        toolbar.setNavigationIcon(R.drawable.ic_menu_menu);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @SuppressLint("RtlHardcoded")
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        navigationView = (NavigationView) findViewById(R.id.drawer);

        // When the user is anonymous, the logout item is retitled with the anonymous wording.
        if (app.isAnonymous()) {
            navigationView.getMenu().
                    findItem(R.id.action_logout).setTitle(getResources().getString(R.string.action_logout_anonymous));
        }


        navigationView.setItemTextAppearance(R.style.AppTheme_Text_ItemTitle);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // The drawer is closed before any action, so it is already shut when
                        // another screen or a dialog appears.
                        drawerLayout.closeDrawers();

                        switch (menuItem.getItemId()) {
                            case R.id.action_new_contact:
                                ContactActivity.startForImport(MainActivity.this, false);
                                break;
                            case R.id.action_import_contact:
                                Log.i(TAG, "Import contact button pressed. Checking permission.");
                                // With the permission already granted, import starts at once;
                                // otherwise the request goes out with code 1 and
                                // onRequestPermissionsResult starts the import if the user grants
                                // it.
                                int permission = ActivityCompat.checkSelfPermission(MainActivity.this, CONTACTS_PERMISSION);
                                if (permission != PackageManager.PERMISSION_GRANTED) {
                                    Log.i(TAG, "Contact permission has NOT been granted. Requesting permission.");
                                    requestContactsPermission();
                                } else {
                                    Log.i(TAG, "Contact permission has already been granted. Displaying import contact.");
                                    ContactActivity.startForImport(MainActivity.this, true);
                                }
                                break;
                            case R.id.action_code_search:
                                showCodeSearchDialog();
                                break;
                            case R.id.action_about:
                                showAboutDialog();
                                break;
                            case R.id.action_logout:
                                // false means a logout the user asked for, so the session-expired
                                // toast in logout is never shown for this path.
                                logout(false);
                                break;
                            case R.id.action_feedback:
                                Intent intent = new Intent(Intent.ACTION_SENDTO,
                                        Uri.fromParts("mailto", "info@contact.example", null));
                                intent.putExtra(Intent.EXTRA_SUBJECT, "DirectoryApp");
                                startActivity(Intent.createChooser(intent, getString(R.string.dialog_send_feedback_title)));
                                break;
                        }
                        return true;
                    }
                });

        // Fills the header from stored preferences; syncState then applies the toggle's icon state
        // to the toolbar.
        updateDrawerHeader();
        drawerToggle.syncState();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced again after the activity state is restored, so the toggle matches whether the
        // drawer came back open or closed.
        drawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        // The back key closes an open drawer first, and only a second press leaves the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Copies the account name, email and picture URL into the default preferences, where
     * updateDrawerHeader reads them, then redraws the header.
     */
    @Override
    protected void onSignedIn() {
        Log.e(TAG, "PlusSignIn");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        editor.putString(getString(R.string.pref_user_name),
                getAccountInfo(UserInfoField.DisplayName));
        editor.putString(getString(R.string.pref_user_email),
                getAccountInfo(UserInfoField.Email));
        editor.putString(getString(R.string.pref_user_picture_url),
                getAccountInfo(UserInfoField.ProfilePictureUrl));
        editor.apply();

        updateDrawerHeader();
    }

    @Override
    protected void onSignInFailed() {
        Log.e(TAG, "PlusSignOut");
    }

    @Override
    protected void onSignedOut() {
        Log.e(TAG, "FacebookSignOut");
    }

    @Override
    protected void onAccountReady(String email, String userId) {
        Log.e(TAG, "FacebookSignIn");
        updateDrawerHeader();
    }
    @Override
    protected void onAnonymousSignIn() {
        Log.e(TAG, "GuestSignIn");
        updateDrawerHeader();
    }

    /**
     * Always ends by opening the login screen and finishing this one. A signed-in user's data is
     * refreshed, scheduled retry, backup and analytics jobs are cancelled, the account is signed
     * out and all default preferences are cleared, which also resets the notification refresh time
     * to 0. That new task clears the back stack. An anonymous user only has the sign-in state
     * cleared, and the login screen is started without those flags.
     */
    private void logout(boolean userClearedAccount) {
        Intent intent = new Intent(this, LoginActivity.class);
        if (!app.isAnonymous()) {
            app.refreshAll();

            ApiService.cancelRetryAll(app);
            ApiService.cancelBackupRefresh(app);
            ApiService.cancelDailyAnalytics(app);

            SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(app);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The signed-in flag is checked before signOut() and the clear below, which both drop
            // it. Moving either first would always suppress the toast.
            if (userClearedAccount && s.getBoolean(getString(R.string.pref_signed_in), false)) {
                Toast.makeText(this, getString(R.string.toast_error_session_expired),
                        Toast.LENGTH_LONG).show();
            }

            signOut();
            // Clear all user preferences
            s.edit().clear().apply();
        } else {
            clearSignInState();
        }


        startActivity(intent);

        finish();
    }

    /**
     * Reads the account fields stored by onSignedIn. An empty or missing picture URL shows the
     * placeholder, and a URL is loaded by Picasso with the placeholder shown until it arrives.
     * navigationView must already be set by setupDrawer.
     */
    private void updateDrawerHeader() {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(app);
        String username = s.getString(getString(R.string.pref_user_name), "");
        String userEmail = s.getString(getString(R.string.pref_user_email), "");
        String pictureUrl = s.getString(getString(R.string.pref_user_picture_url), null);

        View header = navigationView.getHeaderView(0);

        CircleImageView logo = (CircleImageView) header.findViewById(R.id.drawer_logo);
        TextView name = (TextView) header.findViewById(R.id.drawer_name);
        TextView email = (TextView) header.findViewById(R.id.drawer_email);
        final View parent = (View) logo.getParent();
        parent.setBackgroundColor(getResources().getColor(R.color.cinnabar));

        if (pictureUrl != null && !pictureUrl.isEmpty()) {
            Picasso.with(this).load(pictureUrl).noFade().fit().centerCrop()
                    .placeholder(R.drawable.placeholder_user_logo).into(logo);
        } else {
            logo.setImageResource(R.drawable.placeholder_user_logo);
        }
        name.setText(username);
        // The email is shown only when the user is not anonymous. Otherwise the field keeps its
        // previous text.
        if (!app.isAnonymous()) {
            email.setText(userEmail);
        }
    }

    private void showCodeSearchDialog() {
        new MaterialDialog.Builder(this)
                .customView(R.layout.fragment_dialog_code, false)
                .negativeText(R.string.dialog_button_cancel)
                .positiveText(R.string.dialog_button_ok)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        EditText codeText = (EditText) dialog.getCustomView().findViewById(R.id.code);
                        // Trimmed and upper-cased before it is validated, so an input of " ab12 "
                        // is checked and searched as "AB12".
                        String value = codeText.getText().toString().trim().toUpperCase();

                        if (!AppUtils.isValidCode(value)) {
                            codeText.setError(getString(R.string.toast_error_invalid_code));
                        } else {
                            dialog.dismiss();
                            SearchActivity.startSearch(MainActivity.this, value);
                        }
                    }
                })
                .show();
    }

    private void showAboutDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_about_title)
                .items(R.array.about_options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog d, View view, int position,
                                         CharSequence charSequence) {
                        // Positions follow the order of the about_options array: the first two
                        // open web pages in a browser, and the third shows the app version in a
                        // toast built from the format string.
                        switch (position) {
                            case 0:
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(AppUtils.ensureHttpScheme("http://www.site.example")));
                                startActivity(intent);
                                break;

                            case 1:
                                intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(AppUtils.ensureHttpScheme("http://www.site.example/prueba_4n/index_suscr.html")));
                                startActivity(intent);
                                break;

                            case 2:
                                Toast.makeText(getApplicationContext(),
                                        String.format(getString(R.string.dex_version_format),
                                                "2.1.1", 57),
                                        Toast.LENGTH_SHORT).show();
                                break;

                        }
                    }
                })
                .show();
    }

    // Returns whether a notification fetch was started.
    private boolean handleIntent(Intent intent) {
        // Called from onResume with the launching intent and from onNewIntent with the new one.
        boolean notificationsFetched = false;
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(app);

        // True once more than five minutes have passed since the last successful fetch. With a
        // stored refresh time of 0, which is the case before any fetch and after logout, it is
        // always true. For example, a refresh four minutes ago gives false, and only a push
        // arrival would start a fetch.
        boolean fetchNotifications =
                (s.getLong(getString(R.string.pref_last_notifications_refresh), 0) +
                        AppUtils.minutesToMillis(5)) <
                        System.currentTimeMillis();

        boolean gcmArrived = false;
        if (intent != null) {
            if (intent.getAction() != null && intent.getAction().equals("ACTION_NOTIFICATION_ARRIVED")) {
                AnalyticsTracker.getInstance(app).trackPushNotification(true);
                gcmArrived = true;
                // The pushed count is added to the database count only to decide badge visibility,
                // which turns on for any total above zero. The extra is removed so a later call on
                // the same intent reads 0.
                long receivedNotifications =
                        intent.getIntExtra("EXTRA_NOTIFICATION_UNREAD_COUNT", 0);

                intent.removeExtra("EXTRA_NOTIFICATION_UNREAD_COUNT");
                long totalUnreads = AppQueries.countUnreadNotifications(app.getDatabase());
                updateNotificationBadge(receivedNotifications + totalUnreads);
                // Index 3 is the notifications page in SectionsPagerAdapter.
                viewPager.setCurrentItem(3);
            }

            // Clearing the action makes the intent look like a plain launch on later calls, so the
            // push analytics and tab switch happen once per delivery.
            intent.setAction(null);
        }

        if (fetchNotifications || gcmArrived) {
            fetchNotifications();
            notificationsFetched = true;
        }

        return notificationsFetched;
    }

    /**
     * Only whether the count is above zero matters: 0 hides the badge, and 1 or more shows it.
     */
    private void updateNotificationBadge(long notifications) {
        if (tabBadgeView != null) {
            tabBadgeView.findViewById(R.id.badge).setVisibility(notifications > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pojos whose service is not in the local database are skipped. A pojo whose object id is
     * already stored is not inserted again, but its service is still reset. New rows get isRead
     * set to the opposite of reset, so the first fetch after the refresh time was 0 stores them
     * with false, and later fetches with true.
     */
    private void saveNotifications(List<NotificationPojo> notificationPojos, boolean reset) {

        for (NotificationPojo p : notificationPojos) {

            Service service = AppQueries.findServiceByObjectId(app.getDatabase(), p.getServiceObjectId());

            if (service != null) {
                Notification notification = AppQueries.findNotificationByObjectId(app.getDatabase(),
                        p.getObjectId());

                if (notification == null) {
                    notification = Notification.fromPojo(p);
                    notification.setServiceId(service.getRowId());
                    notification.setIsRead(!reset);
                    app.getDatabase().getNotificationDao().insert(notification);
                }
                service.resetNotifications();
            }

        }

    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserPojo userPojo) {
        // Removed from EventBus's sticky store before logging out, so a subscriber registered
        // later does not receive the same expiry again.
        EventBus.getDefault().removeStickyEvent(userPojo);
        // true marks an expired or cleared session, which makes logout show the session-expired
        // toast if the user was signed in.
        logout(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NotificationHolder notificationHolder) {
        if (notificationHolder.notification != null) {
            // A holder with a notification marks it. A holder without one triggers a fresh fetch
            // only if a refresh was requested. The GCM refresh below runs in every case.
            markNotificationRead(notificationHolder.notification);
        } else if (notificationHolder.refreshRequested) {
            fetchNotifications();
        }

        // Runs for every holder, whether a notification was marked, a fetch was started or nothing
        // happened.
        GcmIntentService.updateBadge((DexApplication) getApplication());
    }

    @Override
    public void onCompanySelected(TitledItem item) {
        // The selection is tracked with the item's title before navigating.
        AnalyticsTracker.getInstance(MainActivity.this).trackEvent(
                getString(R.string.analytics_category_companies),
                getString(R.string.analytics_action_companies_open_detail),
                item.getTitle()
        );
        // Any item that is not a Company is cast to UserCompany; a different TitledItem would
        // throw a ClassCastException here.
        if (item instanceof Company) {
            ContactActivity.startWithCompany(this, (Company) item);
        } else {
            ContactActivity.startWithUserCompany(this, (UserCompany) item);
        }
    }

    /**
     * Acts only when the stored flag is true: it sets the flag to false, writes the row, and
     * recounts for the badge. A notification already false is left untouched with no database
     * write.
     */
    private void markNotificationRead(Notification notification) {
        if (notification.getIsRead()) {
            notification.setIsRead(false);
            app.getDatabase().update(notification);
            long count = AppQueries.countUnreadNotifications(app.getDatabase());
            updateNotificationBadge(count);
        }
    }

    /**
     * Asynchronous: the badge, the stored refresh time and the change event are updated only on
     * success. On failure the time stays as it was, so the next handleIntent call still sees the
     * refresh as due and tries again.
     */
    private void fetchNotifications() {
        Log.e(TAG, "Checking for notifications on the current user id");
        app.getApi().listNotifications(new Callback<List<NotificationPojo>>() {
            @Override
            public void success(List<NotificationPojo> notificationPojos, Response response) {
                Log.e(TAG, "Notifications arrived!");
                SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(app);
                long prev = s.getLong(getString(R.string.pref_last_notifications_refresh), 0);
                // prev == 0 means no earlier successful fetch since install or since logout
                // cleared the preferences, and saveNotifications receives that as its reset flag.
                saveNotifications(notificationPojos, prev == 0);
                long count = AppQueries.countUnreadNotifications(app.getDatabase());
                updateNotificationBadge(count);

                // The new time is stored only after saving, so a fetch that throws while saving
                // leaves the refresh still due.
                s.edit().putLong(getString(R.string.pref_last_notifications_refresh),
                        System.currentTimeMillis()).apply();

                // An empty Notification is posted as a change signal for subscribers elsewhere,
                // such as the notifications list.
                EventBus.getDefault().post(new Notification());
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Notification fetch " + error);
            }
        });
    }

    @Override
    public void onFavoriteSelected(Selectable selectable) {
        // Only ListItem selections are handled. They are wrapped as a CallLogResult with the flag
        // set to true and passed to the onEvent overload for that type; any other Selectable is
        // ignored.
        if (selectable instanceof ListItem) {
            onEvent(new CallLogResult((ListItem) selectable, true));
        }

    }

    @Subscribe
    public void onEvent(PojoListHolder holder) {
        Intent intent = new Intent(getApplicationContext(), ExtendedWeatherActivity.class);
        // The holder's list is cast to Serializable to travel as an extra, so it must be a
        // serializable list type or this cast throws.
        intent.putExtra("LIST", (Serializable) holder.getItems());
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Code 1 comes from requestContactsPermission and code 4 from requestLocationPermission.
        // Any other code goes to the base class.
        if (requestCode == 1) {
            // Request for contacts permission.
            Log.i(TAG, "Received response for contact permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Contact permission has been granted
                Log.i(TAG, "Contact permission was granted. Displaying import contact.");
                ContactActivity.startForImport(MainActivity.this, true);
            } else {
                Log.i(TAG, "Contact permission was NOT granted.");

                // After a denial, a false rationale flag means the system will not prompt again,
                // so the snackbar offers this app's settings page, where the user can grant it by
                // hand.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, CONTACTS_PERMISSION)) {
                    Snackbar.make(rootLayout, R.string.permission_contact_not_granted,
                            Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.snack_more_information), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }).show();
                }
            }

        } else if (requestCode == 4) {
            // Exactly one result is expected, since only the fine-location permission is
            // requested. The weather bar is told either way, and the balloon is hidden after any
            // answer.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                weatherView.onLocationPermissionGranted();
                AnalyticsTracker.getInstance(this).trackEvent("Weather", "Weather Activated", null);
            } else {
                weatherView.onLocationPermissionDenied();
            }

            weatherOnboardingBalloon.setVisibility(View.GONE);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Uses request code 1, which onRequestPermissionsResult matches. When a rationale is due, the
     * request is sent only if the user taps the snackbar action; if the snackbar times out,
     * nothing is requested.
     */
    private void requestContactsPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, CONTACTS_PERMISSION)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            Log.i(TAG, "Displaying contacts permission rationale to provide additional context.");
            Snackbar.make(rootLayout, R.string.permission_contact_rationale,
                    Snackbar.LENGTH_LONG)
                    .setAction(R.string.dialog_button_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Request the contacts permission after the user views the rationale.
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{CONTACTS_PERMISSION}, 1);
                        }
                    }).show();
        } else {

            // Contact permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{CONTACTS_PERMISSION},
                    1);
        }
    }

    @Override
    protected View getContentContainer() {
        // Returns the root view found in onCreate; it is null only if this is called before
        // setContentView.
        return rootLayout;
    }

    /**
     * Same pattern as the contacts request but with request code 4, whose result updates the
     * weather bar and hides its balloon.
     */
    private void requestLocationPermission() {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            Log.i(TAG, "Displaying call permission rationale to provide additional context.");
            Snackbar.make(rootLayout,
                    R.string.permission_location_rationale,
                    Snackbar.LENGTH_LONG)
                    .setAction(R.string.dialog_button_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Request the location permission after the user views the rationale.
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
                        }
                    }).show();
        } else {

            // Location permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    4);
        }
    }

    @Subscribe
    public void onEvent(LocationPermissionEvent event) {
        // Raised when the weather bar needs the location permission; the answer comes back through
        // onRequestPermissionsResult.
        requestLocationPermission();
    }

    @Subscribe
    public void onEvent(LocationSettingsEvent event) {
        // The settings result comes back through onActivityResult, where code 999 is passed to the
        // weather bar.
        LocationHelper.requestLocationSettings(this);
    }

    /**
     * Builds the four pages in the same order as the tabs added in onCreate. FragmentPagerAdapter
     * calls getItem only when a page's fragment does not exist yet, so each fragment is created
     * once per fragment manager.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 3 leave f null; getCount keeps the pager within that range.
            BaseFragment f = null;
            switch (position) {
                case 0:
                    f = CompanyListFragment.newInstance();
                    break;
                case 1:
                    f = FavoritesFragment.newInstance();
                    break;
                case 2:
                    f = CallLogFragment.newInstance();
                    break;
                case 3:
                    f = NotificationListFragment.newInstance();
                    break;
            }

            return f;
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs added in onCreate, or the indicator and the pages
            // drift apart.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns fixed key strings rather than resource text, and null for any position
            // outside 0 to 3. The tabs show icons, not titles.
            String title = null;

            switch (position) {
                case 0:
                    title = "tab_phonebook";
                    break;
                case 1:
                    title = "tab_favorites";
                    break;
                case 2:
                    title = "tab_call_log";
                    break;
                case 3:
                    title = "tab_notifications";
                    break;
            }

            return title;
        }
    }

}
