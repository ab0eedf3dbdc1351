/*
 * Hosts the app's main screen: a toolbar control bar plus a side navigation drawer that swaps one
 * top-level fragment at a time into the container view. Control-bar callbacks find the fragment in
 * the container and, when it is a RaceEventHolderFragment, the child shown in its realtabcontent
 * tab, then act by that child's type: share a product link, fetch and share a score picture URL on
 * a worker thread, add, delete or select runners, or run photo actions. onCreate wires these
 * callbacks, stores display sizes, starts messaging registration and its service, sets up the
 * drawer and the first race fragment, and listens for login/logout broadcasts that refresh the
 * drawer header. Shared state lives in the WJSApp application object (pkno, ldata, permission
 * flags) and in static AppSettings fields such as MENU_PAGE_POSITION.
 */
package com.galdador.wjs2018;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.data.BaseFragment;
import com.galdador.acermarathon.data.CacheOri;
import com.galdador.acermarathon.data.GetLocation;
import com.galdador.acermarathon.photo.PhotoListFragment;
import com.galdador.acermarathon.tool.DebugLogPrint;
import com.galdador.acermarathon.tool.Loog;
import com.galdador.acermarathon.tool.WebUtility;
import com.galdador.acermarathon.uiComp.AcerDialogFragment;
import com.galdador.wjs2018.gcm.MyGCMManager;
import com.galdador.wjs2018.gcm.MyGcmService;
import com.galdador.wjs2018.leaderboard.LeaderBoardFragment;
import com.facebook.login.LoginManager;
import com.github.javiersantos.appupdater.AppUpdater;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for drawer item clicks and for messaging registration results; both registration
 * callbacks below do nothing with what they receive.
 */
public class RaceDrawerActivity extends AActivity
        implements NavigationView.OnNavigationItemSelectedListener, MyGCMManager.MyGCMListener{
    private String TAG = "RaceDrawerActivity";
    private ControlBar controlBar;
    private CharSequence mTitle;
    /**
     * Latest race holder created here; a new one is built each time race info is chosen or a
     * logout resets the screen, never reused.
     */
    private RaceEventHolderFragment mCalendarFragment = null;

    /**
     * Static, so it keeps the manager from the most recent onCreate; it is assigned before openGCM
     * is called on it.
     */
    public static MyGCMManager gm;
    private MenuFragment mMenuFragment;

    /**
     * Read from the launching intent's "event_uid" extra on each drawer selection and set to an
     * empty string when the extra is absent, so it is not left null.
     */
    private String uidCalledByAlarm = "";

    /**
     * Share button: returns at once until a product number (app.pkno) is set, then acts on the tab
     * shown inside the race holder; any other container fragment or tab ignores the click.
     */
    ControlBar.RaceShareBtnEvent raceShareEvt = new ControlBar.RaceShareBtnEvent() {
        @Override
        public void onClick() {
            final WJSApp app = (WJSApp) getApplication();
            if (app.pkno == null || app.pkno.isEmpty()) {
                return;
            }

            FragmentManager fm = getSupportFragmentManager();
            Fragment ff = fm.findFragmentById(R.id.container);
            if (ff instanceof RaceEventHolderFragment) {
                Fragment f2 = ff.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
                if (f2 instanceof CalendarEventDetailFragment) {
                    // Example: with pkno "123" the shared text is the share URL followed by
                    // "?product_Id=123".
                    String product_info = ApiManager.GetWJSShareURL() + "?product_Id=";
                    String share_url = product_info + app.pkno;

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                            getString(R.string.dialog_share));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, share_url);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.app_name)));
                } else if (f2 instanceof ScoreFragment) {
                    // The score picture URL needs a network request, so it runs off the main
                    // thread; each outcome either posts the chooser back with runOnUiThread or
                    // goes through showShareErrorDialog, which also switches to the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WJSApp app = (WJSApp) getApplication();
                                String product_info = ApiManager.FinishPicURL()
                                        + "?IDNumber=" + app.ldata.idNumber;
                                // Entries go in name, value order: ProductID then pkno, then
                                // Content-Type then its value.
                                List<String> paramsList = new ArrayList<>();
                                paramsList.clear();
                                paramsList.add("ProductID");
                                paramsList.add(app.pkno);
                                paramsList.add("Content-Type");
                                paramsList.add("application/json; charset=utf-8");
                                String source = WebUtility.getDataFromGatewayGet(product_info, paramsList);
                                // A null response, or one without the text "Message", is treated
                                // as no connection before any JSON parsing is tried.
                                if (source == null || !source.contains("Message")) {
                                    showShareErrorDialog(R.string.no_network_msg);
                                    return;
                                }
                                try {
                                    JSONObject jo = new JSONObject(source);
                                    String msg = jo.getString("Message");
                                    // Only an exact "Ok" leads to a share; any other message shows
                                    // the reminder text, and a missing "Url" key throws into the
                                    // JSONException branch.
                                    if (msg.equals("Ok")) {
                                        final String share_url = jo.getString("Url");
                                        // startActivity is posted to the UI thread because this
                                        // code is still on the worker thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent sendIntent = new Intent();
                                                sendIntent.setAction(Intent.ACTION_SEND);
                                                sendIntent.setType("text/plain");
                                                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                                                        getString(R.string.dialog_share));
                                                sendIntent.putExtra(Intent.EXTRA_TEXT, share_url);
                                                startActivity(Intent.createChooser(sendIntent,
                                                        getString(R.string.my_score)));
                                            }
                                        });

                                    } else {
                                        showShareErrorDialog(R.string.dialog_reminder_content);
                                    }
                                } catch (JSONException e) {
                                    // a malformed response is shown like no connection
                                    showShareErrorDialog(R.string.no_network_msg);
                                }
                            } catch (Exception e) {
                                // Any other failure on the worker thread, such as an exception
                                // from the gateway call or a null login record, ends in the same
                                // no-network dialog instead of ending the thread with an uncaught
                                // exception.
                                showShareErrorDialog(R.string.no_network_msg);
                            }
                        }
                    }).start();
                } else if (f2 instanceof PhotoListFragment) {
                    PhotoListFragment pt = (PhotoListFragment) f2;
                    // Passes false here, while the download button passes true to the same method.
                    pt.do_action(false);
                }
            }

        }
    };

    /**
     * Callable from the worker thread above because building and showing the dialog are posted to
     * the UI thread; the single OK button only closes it, and exceptions from show are printed,
     * not rethrown.
     */
    private void showShareErrorDialog(final int txt_res_id) {
        RaceDrawerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dialog texts are passed by key in a map; this one-button form sets no
                // neg_btn_text.
                HashMap<String, String> args = new HashMap<>();
                args.put("pos_btn_text", getResources().getString(R.string.ok));
                args.put("title_text", getResources().getString(R.string.dialog_share));
                args.put("msg_text", getResources().getString(txt_res_id));
                AcerDialogFragment dialog = AcerDialogFragment.newInstance(new AcerDialogFragment.OneBtnDialogCallback() {
                    @Override
                    public void clickButton() {
                    }
                }, args);
                try {
                    dialog.show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Add, delete and spinner callbacks each reach the tab shown inside the race holder and act
     * only when that tab is a BaseFragment; otherwise the event is dropped.
     */
    ControlBar.AddRunnerBtnEvent addRunnerEvt = new ControlBar.AddRunnerBtnEvent() {
        @Override
        public void onClick() {
            FragmentManager fm = getSupportFragmentManager();
            Fragment ff  = fm.findFragmentById(R.id.container);
            if(ff instanceof RaceEventHolderFragment) {
                Fragment f2 = ff.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
                if(f2 instanceof BaseFragment) {
                    BaseFragment ba = (BaseFragment)f2;
                    ba.showAddRunnderDialog();
                }
            }
        }
    };

    ControlBar.DeleteRunnerBtnEvent deleteRunnerEvt = new ControlBar.DeleteRunnerBtnEvent() {
        @Override
        public void onClick() {
            FragmentManager fm = getSupportFragmentManager();
            Fragment ff  = fm.findFragmentById(R.id.container);
            if(ff instanceof RaceEventHolderFragment) {
                Fragment f2 = ff.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
                if(f2 instanceof BaseFragment) {
                    BaseFragment ba = (BaseFragment)f2;
                    ba.showDeleteRunnerDialog();
                }
            }
        }
    };

    /**
     * pos and name from the control bar spinner are handed unchanged to the tab's
     * NavigationItemSelected.
     */
    ControlBar.RunnerSpinnerEvent runnerSelectedEvt = new ControlBar.RunnerSpinnerEvent() {
        @Override
        public void onSelected(int pos, String name) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment ff  = fm.findFragmentById(R.id.container);
            if(ff instanceof RaceEventHolderFragment) {
                Fragment f2 = ff.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
                if(f2 instanceof BaseFragment) {
                    BaseFragment ba = (BaseFragment)f2;
                    ba.NavigationItemSelected(pos, name);
                }
            }
        }
    };

    /**
     * Download button: same pkno guard as sharing, but it acts only when the photo list tab is
     * showing.
     */
    ControlBar.PhotoDownloadBtnEvent photoDownloadEvt = new ControlBar.PhotoDownloadBtnEvent() {
        @Override
        public void onClick() {
            final WJSApp app = (WJSApp) getApplication();
            if (app.pkno == null || app.pkno.isEmpty()) {
                return;
            }

            FragmentManager fm = getSupportFragmentManager();
            Fragment ff = fm.findFragmentById(R.id.container);
            if (ff instanceof RaceEventHolderFragment) {
                Fragment f2 = ff.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
                if (f2 instanceof PhotoListFragment) {
                    PhotoListFragment pt = (PhotoListFragment) f2;
                    pt.do_action(true);
                }
            }
        }
    };


    /**
     * Steps run in this order: the toolbar becomes the support action bar before ControlBar and
     * the drawer toggle use it, and setMapViewSize fills the AppSettings sizes before the first
     * fragment transaction.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Loog.d(TAG, "onCreate");
        setContentView(R.layout.race_drawer_main);

        //Initial the action bar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Wraps the toolbar just installed; every later updateActionBar and runner call goes
        // through this instance.
        controlBar = new ControlBar(this, toolbar);
        controlBar.hideTitle();
        //Initial Action bar end.

        controlBar.setRaceShareBtnCallback(raceShareEvt);
        controlBar.setAddRunnerBtnCallback(addRunnerEvt);
        controlBar.setDeleteRunnerBtnCallback(deleteRunnerEvt);
        controlBar.setPhotoDownloadBtnCallback(photoDownloadEvt);
        controlBar.setRunnerSpinnerCallback(runnerSelectedEvt);

        setMapViewSize();

        CacheOri.initCache(this);

        // Sent before message_loginout_receiver is registered further down, so this activity's
        // receiver does not get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Login"));

        // The activity serves as both context and listener, so registration results come back
        // through gcmRegistered and gcmSendRegistrationIdToAppServer.
        gm = new MyGCMManager(this, this);
        gm.openGCM();

        // Starts MyGcmService by explicit class with no extras.
        Intent service = new Intent();
        service.setClass(this, MyGcmService.class);
        startService(service);

        //Initial side menu.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the menu icons' own colours instead of tinting them.
        navigationView.setItemIconTintList(null);
        final ActionBarDrawerToggle abdt = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                // The header is refreshed each time the drawer opens, in addition to the
                // login/logout broadcast path.
                updateNavi();
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.setDrawerListener(abdt);
        // syncState after attaching the listener makes the toolbar's drawer indicator match the
        // drawer's current state.
        abdt.syncState();
        //Side menu initial end.

        FragmentManager fragmentManager = getSupportFragmentManager();
        mCalendarFragment = new RaceEventHolderFragment();
        // Each new holder starts with its data-loading flag false; the same reset is repeated
        // everywhere a holder is created.
        mCalendarFragment.setDataLoadingFinished(false);
        String tag = null;
        if (mCalendarFragment != null) {
            tag = RaceEventHolderFragment.TAG;
            // Page position is set to the race info menu id, matching the fragment installed next.
            AppSettings.MENU_PAGE_POSITION = R.id.nav_race_info;
            // commitAllowingStateLoss lets the swap go ahead even after state has been saved, at
            // the cost of that change being lost if the activity is recreated from saved state.
            fragmentManager.beginTransaction().replace(R.id.container, mCalendarFragment, tag).commitAllowingStateLoss();
        }

        // Registered in onCreate and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(message_loginout_receiver, new IntentFilter(AppSettings.LBM_LOGINOUT));

        //Start an update detector by using AppUpdater
        AppUpdater appUpdater = new AppUpdater(this);
        // Starts the AppUpdater check with its default settings.
        appUpdater.start();
    }

    /**
     * Makes the drawer header follow the WJSApp login state: logged in shows ldata.nameEn and the
     * logout item, logged out clears the name and hides logout. Does nothing if the navigation
     * view, the name view or the logout item is missing.
     */
    private void updateNavi() {
        if (navigationView != null) {
            final View av = navigationView.findViewById(R.id.name_text);
            final MenuItem item = navigationView.getMenu().findItem(R.id.logout);
            if (av != null && item != null) {
                final WJSApp app = (WJSApp) getApplication();
                if (app.isLogin) {
                    final TextView textView = (TextView) av;
                    textView.setText(app.ldata.nameEn);
                    item.setVisible(true);
                } else {
                    final TextView textView = (TextView) av;
                    textView.setText("");
                    item.setVisible(false);
                }
                navigationView.invalidate();
            }
        }
    }

    /**
     * Handles LBM_LOGINOUT; the header update is posted with runOnUiThread so it runs on the UI
     * thread.
     */
    private BroadcastReceiver message_loginout_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RaceDrawerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNavi();
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(message_loginout_receiver);
        Loog.d(TAG, "onDestroy");
    }

	private void gotoTutorial() {

	}

    /**
     * Returns true and sets both app flags when write access is already held, or at once below API
     * 23 where it is granted at install. Otherwise it starts a request with code 456 and returns
     * false; the flags are then set in onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                ((WJSApp) getApplication()).isPermissionChecked = true;
                ((WJSApp) getApplication()).hasWritePermission = true;
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 456);
                return false;
            }
        } else {
            ((WJSApp) getApplication()).isPermissionChecked = true;
            ((WJSApp) getApplication()).hasWritePermission = true;
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks on every resume until isPermissionChecked is true, so the request repeats only
        // while no answer has been recorded.
        if (!((WJSApp) getApplication()).isPermissionChecked) {
            this.isStoragePermissionGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 456 matches the code used in isStoragePermissionGranted. Any answer marks the check
        // done; write permission is true only if the first result is granted, and an empty result,
        // as on a cancelled request, counts as denied.
        if (requestCode == 456) {
            ((WJSApp) getApplication()).isPermissionChecked = true;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ((WJSApp) getApplication()).hasWritePermission = true;
            } else {
                ((WJSApp) getApplication()).hasWritePermission = false;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Loog.d(TAG, "onConfigurationChanged");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stores the screen size in AppSettings and sets MAPVIEW_H to display height minus action bar
     * and status bar heights. Example: 1920 px tall, 168 px action bar and 72 px status bar give
     * 1680.
     */
    private void setMapViewSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        AppSettings.DISPLAY_W = size.x;
        AppSettings.DISPLAY_H = size.y;
        // set mapview height
        int actionBarSize = 0;
        int[] attrs = { android.R.attr.actionBarSize };
        TypedArray ta = getTheme().obtainStyledAttributes(attrs);
        // Falls back to 0 when the theme has no actionBarSize; recycle releases the TypedArray
        // after this single read.
        actionBarSize = (int) ta.getDimension(0, 0);
        ta.recycle();

        int statusBarHeight = 0;
        // Looks up the platform status_bar_height dimension by name; when it is not found the id
        // is 0 and the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        AppSettings.MAPVIEW_H = AppSettings.DISPLAY_H - actionBarSize - statusBarHeight;
    }

    /**
     * Returning true keeps the options menu shown, with no items changed here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The registration result is not used.
     */
    @Override
    public void gcmRegistered(boolean success, String regToken) {

    }

    /**
     * Returns true without using the token.
     */
    @Override
    public boolean gcmSendRegistrationIdToAppServer(String token) {
        return true;
    }


    /**
     * Logout shows a confirmation and returns early without swapping fragments. Each other item
     * creates a new fragment, sets a tag and MENU_PAGE_POSITION, updates the action bar, takes any
     * alarm extras from the launching intent, replaces the container and closes the drawer. An id
     * matching no branch leaves fragment null, so the container stays as it is while the action
     * bar is updated for the previous position.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        FragmentManager fragmentManager = getSupportFragmentManager();

        AFragment fragment = null;
        String tag = null;
        if (id == R.id.logout) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            HashMap<String, String> args = new HashMap<>();
            args.put("pos_btn_text", getString(R.string.ok));
            args.put("neg_btn_text", getString(R.string.cancel));
            args.put("title_text", getString(R.string.logout));
            args.put("msg_text", getString(R.string.confirm_to_logout));
            // The positive button performs the logout; the negative button only closes the dialog.
            AcerDialogFragment dialog = AcerDialogFragment.newInstance(new AcerDialogFragment.TwoBtnDialogCallback() {
                @Override
                public void clickPositiveButton() {
                    WJSApp app = (WJSApp) getApplication();
                    // loginType 1 also logs out of the LoginManager session; other login types
                    // only clear local state.
                    if (app.ldata.loginType == 1) {
                        LoginManager.getInstance().logOut();
                    }
                    // Clears the flag and token, saves the login data, then broadcasts
                    // LBM_LOGINOUT so the drawer header updates through message_loginout_receiver.
                    app.isLogin = false;
                    app.ldata.token = "";
                    app.ldata.save(app);
                    Intent intnet = new Intent(AppSettings.LBM_LOGINOUT);
                    LocalBroadcastManager.getInstance(app).sendBroadcast(intnet);
                    //Refresh page.
                    mCalendarFragment = new RaceEventHolderFragment();
                    mCalendarFragment.setDataLoadingFinished(false);
                    String tag = RaceEventHolderFragment.TAG;
                    AppSettings.MENU_PAGE_POSITION = R.id.nav_race_info;
                    onSectionAttached(AppSettings.MENU_PAGE_POSITION);

                    if(mCalendarFragment != null) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, mCalendarFragment, tag).commitAllowingStateLoss();
                    }
                }

                @Override
                public void clickNegativeButton() {

                }
            }, args);
            try {
                dialog.show(getSupportFragmentManager(), "dialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        // Race info always gets a new holder with loading reset instead of reusing
        // mCalendarFragment.
        if (id == R.id.nav_race_info) {
            mCalendarFragment = new RaceEventHolderFragment();
            mCalendarFragment.setDataLoadingFinished(false);
            fragment = mCalendarFragment;
            tag = RaceEventHolderFragment.TAG;
            AppSettings.MENU_PAGE_POSITION = R.id.nav_race_info;
        } else if (id == R.id.nav_race_news) {
            LastNewsFragment ns = new LastNewsFragment();
            fragment = ns;
            tag = LastNewsFragment.TAG;
            AppSettings.MENU_PAGE_POSITION = R.id.nav_race_news;
        } else if (id == R.id.nav_my_page) {
            fragment = new MyWJSFragment();
            AppSettings.MENU_PAGE_POSITION = R.id.nav_my_page;
            tag = "MYWJS";
        } else if (id == R.id.nav_race_leaderboard) {
            fragment = new LeaderBoardFragment();
            tag = LeaderBoardFragment.TAG;
            AppSettings.MENU_PAGE_POSITION = R.id.nav_race_leaderboard;
        } else if (id == R.id.nav_race_weather) {
            fragment = new WeatherFragment();
            tag = WeatherFragment.TAG;
            // Weather and traffic use the page codes WEBVIEW_METEOROLOGY and WEBVIEW_TRAFFIC
            // rather than menu ids; updateActionBar must accept these values.
            AppSettings.MENU_PAGE_POSITION = Constants.WEBVIEW_METEOROLOGY;
        } else if (id == R.id.nav_race_traffic) {
            fragment = new TrafficFragment();
            tag = TrafficFragment.TAG;
            AppSettings.MENU_PAGE_POSITION = Constants.WEBVIEW_TRAFFIC;
        }

        // Passes the page code for weather and traffic, and the menu id for the other pages.
        onSectionAttached(AppSettings.MENU_PAGE_POSITION);

        // The launching intent's alarm extras are read on each drawer selection. Example:
        // event_uid "E1" with the second extra "1" sets CURRENT_ALARM_EVENT_ID to "E1" and the
        // supported flag to true; any other value or a missing extra gives false. Both extras are
        // then removed, so later selections find none.
        Intent oin = getIntent();
        uidCalledByAlarm = oin.getStringExtra("event_uid");
        DebugLogPrint.d(TAG, "onCreate(),uidCalledByAlarm, UID:"+uidCalledByAlarm);
        if (uidCalledByAlarm != null) {
            AppSettings.CURRENT_ALARM_EVENT_ID = uidCalledByAlarm;
            final String acerSupport = oin.getStringExtra("event_acer_supported");
            if (acerSupport != null) {
                AppSettings.CURRENT_ALARM_IS_ACER_SUPPORTED = acerSupport.equalsIgnoreCase("1");
            } else {
                AppSettings.CURRENT_ALARM_IS_ACER_SUPPORTED = false;
            }
            oin.removeExtra("event_uid");
            oin.removeExtra("event_acer_supported");
        } else {
            uidCalledByAlarm = "";
        }

        // fragment is null for unmatched ids, so nothing is replaced.
        if (fragment != null) {
            fragmentManager.beginTransaction().replace(R.id.container, fragment, tag).commitAllowingStateLoss();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Adds fra into the container with a plain commit, so it is stacked over the current fragment
     * instead of replacing it, and commit throws if state has already been saved.
     */
    public void replacFragment(Fragment fra) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().addToBackStack("web");
        fm.beginTransaction().add(R.id.container , fra).commit();
    }

    public ControlBar getControlBar() {
        return this.controlBar;
    }

    /**
     * type is a menu id or a page code; onSectionAttached always passes 0 for resoureId.
     */
    public void updateActionBar(int type, int resoureId) {
        if(controlBar != null) {
            this.controlBar.updateActionBar(type, resoureId);
        }
    }

    /**
     * Switches the race holder to tab index 3, only when it is the fragment in the container;
     * otherwise nothing happens.
     */
    public void toMyScore() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment ff  = fm.findFragmentById(R.id.container);
        if(ff instanceof RaceEventHolderFragment) {
            RaceEventHolderFragment rh = (RaceEventHolderFragment)ff;
            rh.setCurrentTab(3);
        }
    }

    /**
     * This and the control bar forwarders below skip silently when controlBar is null, which is
     * the case before onCreate builds it.
     */
    public void updateRunnerState() {
        if(controlBar != null) {
            controlBar.updateRunner();
        }
    }

    /**
     * Returns 0 when there is no control bar yet.
     */
    public int getRunnerNum() {
        if(controlBar != null) {
            return controlBar.getRunnerNum();
        }
        return 0;
    }

    public void queryFinish() {
        if(controlBar != null) {
            controlBar.queryFinish();
        }
    }

    public void updateSelected(String rid) {
        if(controlBar != null) {
            controlBar.updateSelected(rid);
        }
    }

    public void removeItems(ArrayList<String> arr) {
        if(controlBar != null) {
            controlBar.removeItems(arr);
        }
    }
    public void onSectionAttached(int number) {
        this.updateActionBar(number, 0);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Assigned in onCreate; navigationView is null before that, which updateNavi checks.
     */
    private Toolbar toolbar;
    private NavigationView navigationView;
    /**
     * Creates a GetLocation, reads its latitude and longitude fields at once, then stops it; the
     * result is "latitude,longitude" from whatever values those fields hold at that moment.
     */
    public String getLocation() {
        GetLocation myLocation = new GetLocation(this);
        String loc = myLocation.latitude + "," + myLocation.longitude;
        myLocation.stop();
        return loc;
    }

    /**
     * Back goes first to the photo list tab when it is showing inside the race holder; if that
     * returns false, or any other page is showing, the exit dialog appears instead of the default
     * back handling, so back never pops the stack here.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        boolean consumed = false;
        Fragment fe = fm.findFragmentById(R.id.container);
        if (fe instanceof RaceEventHolderFragment) {
            Fragment ef = ((RaceEventHolderFragment)fe).getChildFragmentManager().findFragmentById(R.id.realtabcontent);
            if (ef instanceof PhotoListFragment) {
                consumed = ((PhotoListFragment) ef).onBackPressed();
            }
        }

        if (!consumed) {
            showExitDialog();
        }
    }

    /**
     * Shared exit callback: OK finishes the activity, Cancel does nothing.
     */
    AcerDialogFragment.TwoBtnDialogCallback exitBtnCBack = new AcerDialogFragment.TwoBtnDialogCallback() {
        @Override
        public void clickPositiveButton() {
            finish();
        }

        @Override
        public void clickNegativeButton() {

        }
    };

    /**
     * Two-button dialog with a title and OK/Cancel but no message text; show failures are printed,
     * not rethrown.
     */
    public void showExitDialog(){
        HashMap<String, String> args = new HashMap<>();
        args.put("title_text", getResources().getString(R.string.exit_app));
        args.put("pos_btn_text", getResources().getString(R.string.ok));
        args.put("neg_btn_text", getResources().getString(R.string.cancel));
        AcerDialogFragment dialog = AcerDialogFragment.newInstance(exitBtnCBack, args);
        try {
            dialog.show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static helper for any AppCompatActivity: builds a one-button dialog from title and message
     * resource ids and shows it on that activity's fragment manager, printing rather than
     * rethrowing exceptions from show. Unlike showShareErrorDialog it does not post to the UI
     * thread itself.
     */
    public static void showErrorMsgDialog(AppCompatActivity activity, int nTitleResID, int nMessageResID) {
        HashMap<String, String> args = new HashMap<>();
        args.put("pos_btn_text", activity.getResources().getString(R.string.ok));
        args.put("title_text", activity.getResources().getString(nTitleResID));
        args.put("msg_text", activity.getResources().getString(nMessageResID));
        AcerDialogFragment dialog = AcerDialogFragment.newInstance(new AcerDialogFragment.OneBtnDialogCallback() {
            @Override
            public void clickButton() {
            }
        }, args);
        try {
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shortcut that uses the no-network title and message strings.
     */
    public static void showNoNetworkErrorMsgDialog(AppCompatActivity activity) {
        showErrorMsgDialog(activity, R.string.no_network_title, R.string.no_network_msg);
    }
}
