package com.galdador.wjs2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.data.BaseFragment;
import com.galdador.acermarathon.data.CacheOri;
import com.galdador.acermarathon.db.DbConstants;
import com.galdador.acermarathon.tool.WebUtility;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInRunner;

/**
 * The main screen started as in a new process of the app (its static state cleared), with a push
 * token stored, a phone's memory class, and a fresh stand-in; and the user's steps on it.
 */
final class Race {

    static final String TOKEN = "push-token-of-this-phone";
    static ActivityController<RaceDrawerActivity> controller;

    static RaceDrawerActivity start(String pkno) throws Exception {
        return start(pkno, true);
    }

    /** The same, with the storage permission RaceDrawerActivity asks for at start granted or not yet. */
    static RaceDrawerActivity start(String pkno, boolean storage) throws Exception {
        StandInRunner.server.reset();
        WJSApp app = (WJSApp) RuntimeEnvironment.getApplication();
        // Waits for WJSApp's own pkno before overwriting it, so the value set next is the one that
        // stays.
        Wait.until(() -> !app.pkno.isEmpty());
        app.pkno = pkno;
        newProcess();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        // The stored version must be the installed versionCode. Otherwise getRegistrationId treats
        // the token as absent.
        app.getSharedPreferences("RaceDrawerActivity", 0).edit().putString("registration_id", TOKEN)
                .putInt("appVersion", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode)
                .commit();
        if (storage) {
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return launch();
    }

    /** The main screen started (again) in this process. */
    static RaceDrawerActivity launch() {
        controller = Robolectric.buildActivity(RaceDrawerActivity.class).setup();
        // Only product "1" ends with the flag true. newProcess leaves it false, so for other
        // products this wait passes at once.
        boolean supported = ((WJSApp) RuntimeEnvironment.getApplication()).pkno.equals("1");
        Wait.until(() -> AppSettings.IS_ACER_SUPPORT_EVENT == supported);
        return controller.get();
    }

    /** What a new process of the app starts without: the statics a previous run left behind. */
    static void newProcess() throws Exception {
        set(LocalBroadcastManager.class, "mInstance", null);
        set(CacheOri.class, "mInstance", null);
        set(BaseFragment.class, "mContext", null);
        set(BaseFragment.class, "mReceiver", null);
        // The values a fresh process starts with. Leftovers here would leak the previous test's
        // runner and event into this one.
        AppSettings.CURRENT_RUNNER_BIB = "";
        AppSettings.IS_ACER_SUPPORT_EVENT = false;
        AppSettings.INTERNAL_STORAGE_FULL = false;
    }

    /**
     * Does nothing when no screen is running. Clearing controller makes a second call a no-op.
     */
    static void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /**
     * Static fields only, since no instance is passed. getDeclaredField sees only fields declared
     * on that class itself, not inherited ones.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Taps the tab at this index and returns the fragment it shows. */
    static Fragment tab(RaceDrawerActivity main, int index) {
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(index).performClick();
        Wait.until(() -> true);
        // The tab pages live in the container fragment's child manager, not in the activity's.
        Fragment holder = main.getSupportFragmentManager().findFragmentById(R.id.container);
        return holder.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    static AlertDialog dialog() {
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The toolbar's add button, the bib dialog filled in and answered, until its loading dialog closes and its toast shows. */
    static void add(RaceDrawerActivity main, String bib, String name) {
        // Clears older dialogs so that dialog() cannot return one left from a previous step.
        ShadowAlertDialog.reset();
        // Counted before the click, so the wait below needs a toast raised by this add.
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.add_runner_btn).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.add_runnder_id)).setText(bib);
        ((EditText) d.findViewById(R.id.add_runnder_id2)).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // By now the latest dialog is the loading dialog shown after the bib dialog was answered.
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing() && ShadowToast.shownToastCount() > toasts);
    }

    /** Logs in against the stand-in's ValidateUserPsd and keeps what LoginView keeps of the reply. */
    static void login(String account, String password) throws Exception {
        WJSApp app = (WJSApp) RuntimeEnvironment.getApplication();
        // The list holds name, value pairs in order. The JSON body is null.
        JSONObject reply = new JSONObject(WebUtility.getDataFromGatewayPost(ApiManager.LoginURL(), (JSONArray) null,
                Arrays.asList("ProductID", app.pkno, "account", account, "password", password)));
        app.ldata.token = reply.getString("userToken");
        app.ldata.idNumber = reply.getString("idNumber");
        app.isLogin = true;
    }

    /**
     * Both Wi-Fi and mobile are marked disconnected. Other network types are left as they were.
     */
    static void offline(Context context) {
        ShadowConnectivityManager net = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            net.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                    true, NetworkInfo.State.DISCONNECTED));
        }
    }

    /** The toolbar: its title and the controls it shows (spinner, add, delete, download, share). */
    static String bar(RaceDrawerActivity main) {
        // Title, then the names of the shown controls in this fixed order. For example, a title
        // "X" with only add and share shown gives "X add share".
        StringBuilder b = new StringBuilder(String.valueOf(main.getToolbar().getTitle()));
        int[] ids = {R.id.runner_spinner, R.id.add_runner_btn, R.id.delete_runner_btn, R.id.photo_download_btn, R.id.race_share_btn};
        String[] names = {"spinner", "add", "delete", "download", "share"};
        for (int i = 0; i < ids.length; i++) {
            // isShown is false if the view or any ancestor is not visible.
            if (shown(main.getWindow().getDecorView(), ids[i])) {
                b.append(' ').append(names[i]);
            }
        }
        return b.toString();
    }

    /** The delete button, the runner at this place in the list ticked and the dialog answered. */
    static void delete(RaceDrawerActivity main, int index) {
        ShadowAlertDialog.reset();
        main.findViewById(R.id.delete_runner_btn).performClick();
        AlertDialog d = dialog();
        // The index is the runner's place in the dialog's list, from 0.
        shadowOf(d).clickOnItem(index);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
    }

    static boolean shown(View root, int id) {
        // Throws if the id is not in this view tree.
        return root.findViewById(id).isShown();
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static List<String> spinnerBibs(RaceDrawerActivity main) {
        Adapter a = ((Spinner) main.findViewById(R.id.runner_spinner)).getAdapter();
        List<String> bibs = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            bibs.add(a.getItem(i).toString());
        }
        return bibs;
    }

    /** The bibs in the app's runner table, in order. */
    static List<String> rows(RaceDrawerActivity main) {
        Wait.until(() -> true);
        List<String> bibs = new ArrayList<>();
        // Sorted by runner_bib, so the order does not follow insertion order.
        try (Cursor c = main.getContentResolver().query(DbConstants.getDbUri("runner"),
                new String[] {"runner_bib"}, null, null, "runner_bib")) {
            while (c.moveToNext()) {
                bibs.add(c.getString(0));
            }
        }
        return bibs;
    }
}
