/*
 * Shows a leaderboard for the runners held in the local cache and manages the viewer's role: a
 * runner who enters a runner ID, or a visitor who may connect Facebook. Role, ID and Facebook
 * choices live in shared preferences (is_runner, user_id, facebook_choose, facebook_login,
 * is_auto_post); the dialogs write them and checkUserType, gotoCheckUserID and getLeaderBoard read
 * them. onResume shows the LoginView until the app reports a login, then afterLogin loads the
 * board. Network calls run on plain threads that capture the host activity first and use
 * runOnUiThread to get back to the main thread for dialog and view changes.
 */
package com.galdador.wjs2018.leaderboard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.data.CacheOri;
import com.galdador.acermarathon.data.Runner;
import com.galdador.acermarathon.tool.FacebookUtil;
import com.galdador.acermarathon.tool.Loog;
import com.galdador.acermarathon.tool.NetworkTool;
import com.galdador.acermarathon.tool.SharePreferenceUtility;
import com.galdador.acermarathon.tool.WebUtility;
import com.galdador.wjs2018.AFragment;
import com.galdador.wjs2018.ApiManager;
import com.galdador.wjs2018.LoginView;
import com.galdador.wjs2018.R;
import com.galdador.wjs2018.RaceDrawerActivity;
import com.galdador.wjs2018.WJSApp;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passes itself to FacebookUtil in updateAutoGet as a FacebookCallback for share results; the
 * three share callbacks at the end of the class leave the screen unchanged.
 */
public class LeaderBoardFragment extends AFragment implements FacebookCallback<Sharer.Result>{
    public static String TAG = LeaderBoardFragment.class.getSimpleName();

    /**
     * Request code for each FacebookLogin launch. onActivityResult does not compare it and
     * forwards every result to a Facebook callback manager.
     */
    private static final int Facebook_Login = 0;

    /**
     * Stays null until callFBLogin runs. Once it is set, onActivityResult sends results here
     * instead of to the LoginView's manager.
     */
    public CallbackManager fbCallManager;
    private LoginView loginView;
    private SwipeRefreshLayout layout_swipe;
    private TextView tv_auto_title;
    private TextView tv_auto_content;
    private TextView btn_share;
    /**
     * Its current text also selects the action on tap: the connect_fb text starts a Facebook
     * login, and any other text opens the ID dialog.
     */
    private TextView layout_switch_runner;//non-runner Connect Facebook / runner Change runner
    private LinearLayout layout_has_friend;
    private EditText edt_id;
    private ListView listview_friend;
    private View emptyView;
    private RelativeLayout layout_auto_post;
    private ProgressDialog mLoadingDialog = null;

    /**
     * Created once in onCreateView and given a fresh data set by each getLeaderBoard load.
     */
    private FriendListAdapter mAdapter;
    /**
     * The three dialogs are built on first use and reused. Whether dialog_role exists also changes
     * what a failed ID check and the failure dialog's OK button do.
     */
    private AlertDialog dialog_role = null;
    private AlertDialog dialog_id = null;
    private AlertDialog dialog_id_failed = null;

    private boolean refresh_facebook_friend = true;
    private boolean back_from_facebook = false;
    private boolean isAfterLogin = false;
    String fid =null;
    String femail=null;
    String fname=null;
    String ftoken=null;
    /**
     * Counts callFBLogin calls; getFriends reads it.
     */
    private int callFBLoginNo = 0;

    /**
     * Builds the ID-entry dialog only on first use and shows the same instance afterwards, so
     * edt_id keeps pointing at that one EditText across openings.
     */
    private void goto_runner_mode()
    {
        if(dialog_id == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View layout = inflater.inflate(R.layout.dialog_enter_id, null);
            edt_id = layout.findViewById(R.id.edt_id);
            dialog_id = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.user_type_id)
                    .setView(layout)
                    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty box saves nothing and shows the failure dialog, which then
                            // names no ID (see show_dialog_id_failed).
                            if(edt_id == null || edt_id.getText().toString().isEmpty()) {
                                show_dialog_id_failed();
                            }else {
                                // The ID and runner mode are saved before the check starts, because the check
                                // reads both and the failure dialog reads user_id from preferences.
                                SharePreferenceUtility.setStringPreferences(getActivity(), "user_id", edt_id.getText().toString());
                                SharePreferenceUtility.setBooleanPreferences(getActivity(), "is_runner", true);
                                gotoCheckUserID();
                                dialog.dismiss();
                                // The role dialog stays open behind this one when the runner
                                // button opened it, so it is closed only once an ID has been
                                // accepted.
                                if (dialog_role != null) {
                                    dialog_role.dismiss();
                                }
                            }

                        }
                    }).create();
            // Back presses and outside taps leave it open; only Cancel or OK close it.
            dialog_id.setCancelable(false);
        }
        dialog_id.show();
    }

    /**
     * Built once and reused. Runner leads to the ID dialog, visitor leads to FacebookLogin, and
     * Cancel shows the non-runner leaderboard without Facebook. Each path marks facebook_choose
     * true.
     */
    private void showRoleDialog()
    {
        if (dialog_role == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View layout = inflater.inflate(R.layout.dialog_user_type, null);

            Button button_runner = layout.findViewById(R.id.button_runner);
            Button button_visitor = layout.findViewById(R.id.button_visitor);

            button_runner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharePreferenceUtility.setBooleanPreferences(getActivity(), "facebook_choose",true);//mark user choose use facebook
                    // The role dialog is not dismissed here; the ID dialog's OK closes it after an
                    // ID is saved.
                    goto_runner_mode();
                }
            });

            button_visitor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runner mode is cleared and the label switched before the login activity
                    // starts, so the label no longer reads connect_fb and a later tap opens the ID
                    // dialog.
                    SharePreferenceUtility.setBooleanPreferences(getActivity(), "is_runner", false);
                    layout_switch_runner.setText(getActivity().getString(R.string.switch_runner));
                    SharePreferenceUtility.setBooleanPreferences(getActivity(), "facebook_choose",true);//mark user choose use facebook
                    startActivityForResult(new Intent(getActivity(), FacebookLogin.class),Facebook_Login);
                    dialog_role.dismiss();
                }
            });

            dialog_role = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.user_type)
                    .setView(layout)
                    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Records that a choice was made, and that it was neither a Facebook
                            // login nor runner mode, before the board is loaded for a non-runner.
                            SharePreferenceUtility.setBooleanPreferences(getActivity(), "facebook_choose",true);
                            SharePreferenceUtility.setBooleanPreferences(getActivity(), "facebook_login",false);
                            SharePreferenceUtility.setBooleanPreferences(getActivity(), "is_runner", false);
                            //change title to connect fb
                            layout_switch_runner.setText(getActivity().getString(R.string.connect_fb));
                            // call for non-runner leaderboard display
                            getLeaderBoard();
                            Toast.makeText(getActivity(), getActivity().getString(R.string.without_connect_facebook), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    }).create();
            // Not cancelable, so the user must pick runner, visitor or Cancel.
            dialog_role.setCancelable(false);
        }
        dialog_role.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only wires views here. The leaderboard is first loaded from onResume through afterLogin
        // once the app reports a login.
        View view = inflater.inflate(R.layout.fragment_leaderboard, container, false);
        layout_swipe = (SwipeRefreshLayout) view.findViewById(R.id.layout_swipe);
        layout_swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The handler belongs to the main thread because onRefresh is called there, so
                // updateView runs after the current refresh callback returns.
                Handler handlerTimer = new Handler();
                handlerTimer.post(new Runnable() {
                    public void run() {
                        updateView();
                    }
                });
            }
        });

        tv_auto_title = (TextView) view.findViewById(R.id.tv_auto_title);
        tv_auto_title.setText(getString(R.string.auto_post_title));
        tv_auto_title.setTextColor(Color.WHITE);
        tv_auto_title.setTextSize(16);
        tv_auto_title.setGravity(Gravity.CENTER_VERTICAL);

        tv_auto_content = (TextView) view.findViewById(R.id.tv_auto_content);
        tv_auto_content.setText("\n\n" + getString(R.string.auto_post_content));
        tv_auto_content.setTextColor(Color.WHITE);
        tv_auto_content.setTextSize(14);
        tv_auto_content.setGravity(Gravity.CENTER_VERTICAL);
        //switch_runner connect facebook (non-runner) / enter id (runner)
        layout_switch_runner = (TextView) view.findViewById(R.id.layout_switch_runner);
        layout_switch_runner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: after the visitor path sets switch_runner, the text differs from
                // connect_fb, so the ID dialog opens. With connect_fb it starts a Facebook login
                // as a non-runner.
                if (!layout_switch_runner.getText().equals(getActivity().getString(R.string.connect_fb))) {//change runner
                    goto_runner_mode();
                } else //login fb
                {
                    // Runner mode is cleared before the login activity starts, so later checks
                    // treat the user as a visitor.
                    SharePreferenceUtility.setBooleanPreferences(getActivity(), "is_runner", false);
                    startActivityForResult(new Intent(getActivity(), FacebookLogin.class),Facebook_Login);
                }
            }
        });
        layout_has_friend = (LinearLayout) view.findViewById(R.id.layout_has_friend);
        layout_has_friend.setOrientation(LinearLayout.VERTICAL);
        listview_friend = (ListView) view.findViewById(R.id.listview_friend);
        emptyView = view.findViewById(R.id.emptyview);
        emptyView.setBackgroundColor(Color.WHITE);
        // Gives the empty view its icon and the no_info_available title. The ListView shows it
        // whenever the adapter has no rows.
        setEmptyContentView(emptyView, R.string.no_info_available);
        listview_friend.setEmptyView(emptyView);
        listview_friend.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean enable = false;
                if (listview_friend != null && listview_friend.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = listview_friend.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = listview_friend.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                layout_swipe.setEnabled(enable);
            }
        });
        layout_auto_post = (RelativeLayout) view.findViewById(R.id.layout_auto_post);
        btn_share = (TextView) view.findViewById(R.id.btn_share);
        btn_share.setText(getString(R.string.dialog_share));
        btn_share.setTextColor(Color.WHITE);
        btn_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Passing true makes updateAutoGet post the fetched picture URL to Facebook as
                // well as refresh the auto-post flag.
                updateAutoGet(true);

            }
        });
        // The cast requires btn_share's parent to be a RelativeLayout; any other parent throws
        // ClassCastException here.
        RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) btn_share.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // Right margin is 15sp converted to pixels. Example: at a scaled density of 2.0 that is 30
        // px.
        params.setMargins(0, 0, convertSpToPixels(15), 0);
        btn_share.setLayoutParams(params);

        String language = Locale.getDefault().getLanguage();
        mAdapter = new FriendListAdapter(getActivity());
        // 1. check login
        loginView = new LoginView(this, (ViewGroup)view, new LoginView.Event() {
            @Override
            public void onLogin() {
                afterLogin();
            }
        }, false);
        return view;
    }
    /**
     * Sets the empty view's icon and uses the string resource id as its title.
     */
    private void setEmptyContentView(View mEmptyView, int id) {
            View mNoContent = mEmptyView.findViewById(R.id.no_content_background);
            mEmptyView.findViewById(R.id.no_content_icon)
                    .setBackgroundResource(R.drawable.ic_norank);
            TextView mNoContentTitle = (TextView) mEmptyView
                    .findViewById(R.id.no_content_title);
            mNoContentTitle.setText(id);
            TextView mNoContentMsg = (TextView) mEmptyView
                    .findViewById(R.id.no_content_msg);
    }

    /**
     * On a worker thread, requests the finish-picture URL for the saved user_id. Success stores
     * is_auto_post true and, when share is true, shares the URL to Facebook. Failure stores false
     * and, when sharing, shows a reminder if the error body has a ModelState object. The share
     * button is then recolored from the stored flag.
     */
    private void updateAutoGet(final boolean share)
    {
        // Kept for the thread: getActivity() is null once the user has left the page.
        final RaceDrawerActivity activity = (RaceDrawerActivity) getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String get_response = null;
                try {
                    // The base address comes from the wjs2018.server system property, with a
                    // built-in default, and the finish-picture path is appended.
                    String get_url = System.getProperty("wjs2018.server", "https://www.racefeed.example/") + "finishapi/api/FinishPic";
                    // Uri.encode escapes the ID, so characters such as spaces or '&' stay inside
                    // the IDNumber value. A missing user_id sends an empty value.
                    get_url += ("?IDNumber=" + Uri.encode(SharePreferenceUtility.getStringPreferences(activity, "user_id", "")));
                    ArrayList<String> headerValue = new ArrayList<>();
                    // get_response is declared before the try, so the catch block can inspect the raw
                    // body after JSON parsing fails; each tap's thread has its own.
                    get_response = WebUtility.getDataFromGatewayGet(get_url, headerValue);
                    Loog.d(TAG, "get_url=" + get_response);
                    // A body that is not JSON, or has no "Url" key, throws here and goes to the
                    // catch. Example: an error body holding only ModelState fails getString("Url")
                    // and ends with is_auto_post false.
                    JSONObject get_json = new JSONObject(get_response);
                    final String url = get_json.getString("Url");
                    SharePreferenceUtility.setBooleanPreferences(activity,"is_auto_post",true);
                    if(share) {
                        FacebookUtil util = new FacebookUtil(activity, LeaderBoardFragment.this);
                        util.shareUrlToFacebook(activity.getString(R.string.dialog_share), url);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    SharePreferenceUtility.setBooleanPreferences(activity,"is_auto_post",false);
                    // Without share, a failed lookup only clears the flag; the reminder is
                    // reserved for the share button.
                    if ((get_response != null)&&share){
                        try {
                            JSONObject json = new JSONObject(get_response);
                            // getJSONObject throws when ModelState is absent; that lands in the
                            // inner catch and no reminder is shown.
                            JSONObject error_message = json.getJSONObject("ModelState");
                            if(error_message != null)
                            {
                                // The reminder dialog is built on the main thread through the
                                // captured activity, since this code runs on the worker.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(activity.getString(R.string.dialog_reminder_title));
                                        builder.setMessage(activity.getString(R.string.dialog_reminder_content));
                                        builder.setNeutralButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.create().show();

                                    }
                                });
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                // Runs after either path, so the button shows one color when is_auto_post is
                // stored true and another when it is false.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (SharePreferenceUtility.getBooleanPreferences(activity,"is_auto_post",false)) {
                            btn_share.setBackgroundColor(Color.parseColor("#00B4B3"));
                        }
                        else {
                            btn_share.setBackgroundColor(Color.parseColor("#CCCCCC"));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sets row visibility from the stored role. Runners see neither the auto-post row nor the
     * switch row. Non-runners also lose the auto-post row, but see the switch row labelled
     * connect_fb or switch_runner depending on facebook_login.
     */
    private void checkUserType() {
        if(SharePreferenceUtility.getBooleanPreferences(getActivity(),"is_runner",false)) {
            layout_auto_post.setVisibility(View.GONE);
            layout_switch_runner.setVisibility(View.GONE);
        } else {
            layout_auto_post.setVisibility(View.GONE); //非參賽者，不出現分享按鈕
            if (!SharePreferenceUtility.getBooleanPreferences(getActivity(), "facebook_login", false)) {
                //change connect Facebook
                layout_switch_runner.setText(getActivity().getString(R.string.connect_fb));
            } else {
                layout_switch_runner.setText(getActivity().getString(R.string.switch_runner));
            }
            layout_switch_runner.setVisibility(View.VISIBLE);
        }        
    }

    /**
     * Reached from LoginView's callback and from every onResume while the app is logged in, so
     * each return to the screen reloads the board.
     */
    private void afterLogin() {
        loginView.hide();
        isAfterLogin = true;
        //call for leaderboard
        getLeaderBoard();
    }

    /**
     * Creates a new CallbackManager on each call, registers it with the shared LoginManager,
     * counts the call, then asks for public_profile and email. Success goes through getFriends to
     * updateView; cancel or error reloads the board directly.
     */
    private void callFBLogin() {
        fbCallManager = CallbackManager.Factory.create();
        FacebookSdk.sdkInitialize(getContext().getApplicationContext());
        LoginManager.getInstance().registerCallback(fbCallManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        getFriends(accessToken);
                    }

                    @Override
                    public void onCancel() {
                        getLeaderBoard();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        getLeaderBoard();
                    }
                }
        );
        callFBLoginNo++;
        List<String> permissionNeeds =
                Arrays.asList(new String[]{"public_profile", "email"});
        // The result returns through onActivityResult, which forwards it to fbCallManager because
        // that field is now set.
        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
    }
    /**
     * For the first login and every later one alike, this ends in updateView, which stops the
     * spinner and reloads the board.
     */
    private void getFriends(final AccessToken token) {
        if(callFBLoginNo>1) {
            updateView();
            return;
        }else{
            updateView();
        }
    }

    /**
     * Starts the ID check on its worker thread and reloads the board at once, without waiting for
     * the check to finish.
     */
    private void onLeaderBoard() {
        //call for leaderboard
        gotoCheckUserID();
        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be a RaceDrawerActivity; the action bar is then marked
        // with the leaderboard navigation item.
        RaceDrawerActivity activity = (RaceDrawerActivity) getActivity();
        activity.updateActionBar(R.id.nav_race_leaderboard, 0);
        // A missing network only shows the error dialog; the login check below still runs.
        if(!NetworkTool.checkNetwork(activity)){
            RaceDrawerActivity.showNoNetworkErrorMsgDialog(activity);
        }
        if (((WJSApp)activity.getApplication()).isLogin) {
            afterLogin();
        } else {
            loginView.show(activity);
        }
    }

    private void showLodingDialog(){
    }
    /**
     * Stops the pull-to-refresh spinner and shows the list container before a fresh load.
     * getLeaderBoard switches the spinner back on for the duration of its request.
     */
    private void updateView() {
        layout_swipe.setRefreshing(false);
        layout_has_friend.setVisibility(View.VISIBLE);
        getLeaderBoard();
    }

    /**
     * Checks the entered runner ID (user_id) against the runner API on a worker thread. An empty ID
     * skips the check entirely.
     */
    private void gotoCheckUserID()
    {
        // Kept for the thread: getActivity() is null once the user has left the page, whose
        // dialogs are then no longer shown.
        final RaceDrawerActivity activity = (RaceDrawerActivity) getActivity();
        // All preference reads and the request happen on this worker thread; UI work is posted
        // back through the captured activity.
        new Thread(new Runnable(){
            public void run(){
                String idNo = SharePreferenceUtility.getStringPreferences(activity, "user_id", "");
                // With no saved ID, the thread ends without any request or dialog.
                if( !idNo.isEmpty() ) {
                    Loog.d(TAG,"==>Go to check User ID!!");
                    String get_url = ApiManager.GetRunnerURL();
                    get_url += ("?IDNumber=" + Uri.encode(idNo));
                    ArrayList<String> headerValue = new ArrayList<>();
                    String get_response = WebUtility.getDataFromGatewayGet(get_url, headerValue);
                    // The body counts as a found runner only if it contains the text Distance
                    // anywhere. Example: a null response, or a body such as an empty JSON array,
                    // takes this branch.
                    if ((get_response == null) || (!get_response.contains("Distance"))) {
                        Loog.d(TAG,"User doesn't exist.");
                        // The failure dialog is posted only while runner mode is still on. Runner
                        // mode is then cleared on this thread, which may happen before the posted
                        // dialog runs.
                        if(SharePreferenceUtility.getBooleanPreferences(activity, "is_runner", false)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may be detached by the time the posted runnable
                                    // runs; without this check, getString inside
                                    // show_dialog_id_failed would fail.
                                    if (isAdded())
                                        show_dialog_id_failed();
                                }
                            });
                            if (dialog_role != null) {
                                // facebook_choose is cleared only when a role dialog has been
                                // built.
                                SharePreferenceUtility.setBooleanPreferences(activity, "facebook_choose", false);
                            }
                            SharePreferenceUtility.setBooleanPreferences(activity, "is_runner", false);
                        }
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(get_response);
                        String distance = json.getString("Distance");
                        // For a 7K runner, the is_7K_runner flag and the hidden auto-post row are
                        // both set on the main thread.
                        if (distance.equals("7K")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SharePreferenceUtility.setBooleanPreferences(activity, "is_7K_runner", true);
                                    layout_auto_post.setVisibility(View.GONE);
                                }
                            });
                        }
                        // check whether the ID is already bound to a Facebook account
                        String fbId = json.optString("FBID");
                        // optString returns an empty string when FBID is absent, which leads to
                        // the Facebook login in the else branch.
                        if(fbId != null && !fbId.isEmpty()){
                            Log.d(TAG, "FBID ="+fbId);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded())
                                        return;
                                    // Uses getActivity rather than the captured activity; the
                                    // isAdded check above keeps it non-null here. OK leads to a
                                    // Facebook login, while Cancel drops runner mode and reloads
                                    // the board.
                                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.dialog_id_duplicate_title)
                                            .setMessage(R.string.dialog_id_duplicate_content)
                                            .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    startActivityForResult(new Intent(getActivity(), FacebookLogin.class),Facebook_Login);
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Log.d(TAG,"FBID dialog setBooleanPreferences TAG_IS_RUNNER, false");
                                                    SharePreferenceUtility.setBooleanPreferences(getActivity(), "is_runner", false);//reset runner mode
                                                    updateView();
                                                }
                                            })
                                            .create();
                                    // Not cancelable, so the user must answer with OK or Cancel.
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            });
                        }
                        else {
                            // no FB id => start Facebook login
                            startActivityForResult(new Intent(getActivity(), FacebookLogin.class),Facebook_Login);
                        }
                    } catch (Exception e2) {
                        // Parse failures, such as a body with the word Distance that is not a JSON
                        // object, are only logged, and no dialog appears.
                        e2.printStackTrace();
                    }
                    return;
                }
            }
        }).start();
    }

    /**
     * Must run on the main thread. It builds the dialog once with the saved user_id in the message
     * and rewrites the message on later calls. OK clears the ID and runner mode, refreshes the
     * labels, shows a toast when Facebook is not connected, and reopens the role dialog if one
     * exists.
     */
    private void show_dialog_id_failed()
    {
        if(dialog_id_failed == null)
        {
            dialog_id_failed = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.no_information))
                    .setMessage(getString(R.string.the_runner) + SharePreferenceUtility.getStringPreferences(getActivity(), "user_id", "") + getString(R.string.the_runner_no_information))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SharePreferenceUtility.setStringPreferences(getActivity(), "user_id", "");
                            SharePreferenceUtility.setBooleanPreferences(getActivity(), "is_runner", false);
                            checkUserType();

                            if(!SharePreferenceUtility.getBooleanPreferences(getActivity(), "facebook_login",false))
                            {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.without_connect_facebook), Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                            if(dialog_role != null) {
                                dialog_role.show();
                            }
                        }
                    }).create();
            dialog_id_failed.setCancelable(false);
        }
        else
        {
            // The reused dialog would otherwise keep naming the ID from its first showing; the
            // message is rebuilt from the ID saved now.
            dialog_id_failed.setMessage(getString(R.string.the_runner) + SharePreferenceUtility.getStringPreferences(getActivity(), "user_id", "") + getString(R.string.the_runner_no_information));
        }
        // Example: tapping OK with an empty box gives the_runner followed directly by
        // the_runner_no_information, with no ID between them.
        if((edt_id != null) && edt_id.getText().toString().isEmpty())
        {
            dialog_id_failed.setMessage(getString(R.string.the_runner) + getString(R.string.the_runner_no_information));
        }
        dialog_id_failed.show();
    }
    /**
     * Switches the spinner on, then on a worker thread reads the cached runners, builds a query of
     * unique run numbers, fetches their results and hands them to the adapter on the main thread.
     */
    private void getLeaderBoard() {
        // Kept for the thread: getActivity() is null once the user has left the page.
        final RaceDrawerActivity activity = (RaceDrawerActivity) getActivity();
        // When getLeaderBoard is called on the main thread, runOnUiThread runs this at once rather
        // than queuing it.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                layout_swipe.setRefreshing(true);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                String get_url;
                Loog.d(TAG, "==>Facebook is already login!!!");
                get_url = ApiManager.FBFriendsURL();
                ArrayList<String> headerValue = new ArrayList<>();
                // The header list holds alternating names and values; pkno is sent as ProductID,
                // and IDNumber is added only when the login data has a non-empty one.
                WJSApp app = (WJSApp)activity.getApplication();
                headerValue.add("ProductID");
                headerValue.add(app.pkno);

                if(app.ldata.idNumber != null && ! app.ldata.idNumber.isEmpty() ){
                    headerValue.add("IDNumber");
                    headerValue.add(app.ldata.idNumber);
                }

                CacheOri cache = CacheOri.getCache(activity);
                // Loads the cached runners from the database synchronously before getAllBibs reads
                // them, which is one reason this runs off the main thread.
                cache.queryRunnersFromDbSync();

                // Each load builds its own list, so loads neither repeat nor share their runners.
                final ArrayList<FriendInfo> friend_list = new ArrayList<FriendInfo>();
                ArrayList<String> allBib = cache.getAllBibs();
                Loog.d(TAG, "allBib size="+allBib.size());
                for(int i=0; i<allBib.size(); i++) {
                    // Each stored bib is looked up under the current event ID.
                    Runner runner = cache.getRunner(AppSettings.CURRENT_EVENTID, allBib.get(i));
                    FriendInfo friend = new FriendInfo();
                    // mBib is split on '-': "1234-Name" gives run number 1234 and name Name;
                    // "1234" gives the name "". Parts after the second piece are dropped.
                    String nameAry[] = runner.mBib.split("-");
                    if(nameAry.length>1)
                        friend.setFriendName(nameAry[1]);
                    else
                        friend.setFriendName("");
                    friend.setRunnerNumber(nameAry[0]);
                    friend.setFriendId("");
                    // Duplicate run numbers are filtered when the query URL is built below.
                    friend_list.add(friend);
                }

                get_url = ApiManager.GetAttensionRunnersURL();
                get_url += "?";
                // Counts the run numbers appended to the URL; zero means no request is sent.
                int available_runner = 0;
                for(int i = 0; i < friend_list.size(); i++)
                {
                    // Null, empty and literal "null" run numbers are skipped.
                    if((friend_list.get(i).run_number != null) && (!friend_list.get(i).run_number.isEmpty()) && (!friend_list.get(i).run_number.equals("null")))
                    {
                        if(available_runner == 0)
                        {
                            get_url += "RunNumber=" + friend_list.get(i).run_number;
                            available_runner++;
                        }
                        else
                        {
                            boolean duplicate = false;
                            // A number is skipped if any earlier list entry has it. Example: run
                            // numbers 101, "", 101, 202 give ?RunNumber=101&RunNumber=202 with
                            // available_runner 2.
                            for(int j = 0; j < i ;j++)
                            {
                                if(friend_list.get(i).run_number.equals(friend_list.get(j).run_number))
                                    duplicate = true;
                            }
                            if(!duplicate)
                            {
                                get_url += "&RunNumber=" + friend_list.get(i).run_number;
                                available_runner++;
                            }
                        }
                    }
                }
                Loog.d(TAG, "get_url=" + get_url);
                // With no usable run number, no request is sent and the list keeps its previous
                // adapter data.
                if (available_runner >0){
                    // The headers for the results request are rebuilt from scratch: only ProductID
                    // and a JSON content type are sent.
                    headerValue.clear();
                    headerValue.add("ProductID");
                    headerValue.add(app.pkno);
                    headerValue.add("Content-Type");
                    headerValue.add("application/json; charset=utf-8");
                    String get_response = WebUtility.getDataFromGatewayGet(get_url, headerValue);
                    try {
                        // A null or non-array response throws here and is only logged; the list
                        // keeps its previous data.
                        final JSONArray get_array = new JSONArray(get_response);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter receives both the server array and the local list
                                // built above, and the ListView is given the adapter again after
                                // each load.
                                mAdapter.setAdapterData(get_array,friend_list);
                                listview_friend.setAdapter(mAdapter);
                                layout_swipe.setRefreshing(false);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Posted through the view's own queue, so the spinner is stopped on the main
                // thread when the worker ends, whether or not a request was made.
                layout_swipe.post(() -> layout_swipe.setRefreshing(false));
            }
        }).start();


        // When called on the main thread, this runs right after the worker starts, not after it
        // finishes, so the container is shown and the spinner cleared straight away.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layout_has_friend.setVisibility(View.VISIBLE);
                layout_swipe.setRefreshing(false);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results go to this fragment's own manager once callFBLogin has run, and to the
        // LoginView's manager otherwise; the request code is not checked.
        super.onActivityResult(requestCode, resultCode, data);
        if(fbCallManager != null){
            //for Facebook login
            fbCallManager.onActivityResult(requestCode, resultCode, data);
        } else { // for the login view's Facebook login
            if(loginView != null && loginView.fbCallManager != null){
                loginView.fbCallManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
        /**
         * Uses the display's scaled density and truncates to int. Example: 15sp at a scaled
         * density of 2.75 is 41.25, which becomes 41 px.
         */
        private int convertSpToPixels(float sp) {
            int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getActivity().getResources()
                    .getDisplayMetrics());
            return pixel;
        }
        //*** ShareDialogListener
        @Override
        public void onSuccess(Sharer.Result result) {
        }
        /**
         * Cancel and error results from a share leave the screen and the stored flags unchanged.
         */
        @Override
        public void onCancel() {
        }
        @Override
        public void onError(FacebookException error) {
        }
    }
