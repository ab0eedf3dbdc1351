/*
 * Shows a login panel inside a parent view and signs the user in by e-mail and password or through
 * Facebook, with a follow-up step that asks for an ID number. The constructor inflates the panel
 * and wires every listener, but show(activity) must run before any click, because the handlers
 * read the activity and wjsApp fields that only show sets. Each network call runs on a new
 * background thread and posts to a gateway URL. The JSON reply is parsed and the login state is
 * written into wjsApp.ldata. On success the code sends the LBM_LOGINOUT local broadcast and then
 * calls Event.onLogin on the UI thread. Every failure ends in a one-button error dialog posted to
 * the UI thread.
 */
package com.galdador.wjs2018;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.tool.Loog;
import com.galdador.acermarathon.tool.WebUtility;
import com.galdador.acermarathon.uiComp.AcerDialogFragment;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginView {
    /**
     * Log tag passed to Loog in fbLogin.
     */
    public static final String TAG = "LoginView";


    /**
     * Root of the inflated view_login layout, added to parentView in create; show and hide only
     * toggle its visibility.
     */
    private View rootView;
    private ViewGroup parentView;
    private AFragment fragment;
    /**
     * Null until show(activity) is called. Background threads use it for runOnUiThread and
     * LocalBroadcastManager, and showErrorDialog needs it, so no handler may run before show.
     */
    private AActivity activity;
    /**
     * Taken from the activity's Application in show. Its pkno, isLogin and ldata are shared with
     * the rest of the app and are written from worker threads here.
     */
    private WJSApp wjsApp;
    /**
     * Holds the e-mail and password form; show hides it in Facebook-only mode.
     */
    private LinearLayout loginLayout;
    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView forgotPasswordText;
    private Button loginBtn;
    private Button fbLoginBtn;
    private TextView signupText;
    /**
     * Section for entering an ID number. fbLogin makes it visible when the server reply has no ID
     * number for the Facebook account.
     */
    private LinearLayout idLayout;
    private EditText idnumEdit;
    private Button idAddBtn;

    /**
     * Optional listener; every call site checks it for null and invokes it on the UI thread.
     */
    private Event evt;

    /**
     * Called once a login attempt has fully succeeded, after the login broadcast has been sent.
     */
    public interface Event{
        void onLogin();
    }

    /**
     * When true, show skips the form and starts Facebook login at once, and a successful Facebook
     * reply only triggers onLogin without writing ldata.
     */
    public boolean onlyFBLogin = false;

    /**
     * Set to true by show and false by hide, so it reflects whichever of the two ran last.
     */
    public boolean isShow = false;

    /**
     * The view is inflated and attached here, before any activity is known, so listeners exist
     * from the start but depend on show having been called first.
     */
    public LoginView(AFragment fragment, ViewGroup parent, Event evt, boolean onlyFBLogin){
        this.evt = evt;
        this.fragment = fragment;
        this.onlyFBLogin = onlyFBLogin;
        fbCallManager = CallbackManager.Factory.create();
        create(parent);
    }

    public void show(AActivity activity){
        this.activity = activity;

        wjsApp = (WJSApp) this.activity.getApplication();
        isShow = true;
        // Facebook-only mode: for example, with onlyFBLogin true, show hides loginLayout and calls
        // doFBLogin without changing rootView's visibility.
        if(onlyFBLogin) {
            loginLayout.setVisibility(View.GONE);
            doFBLogin();
        }
        else
            rootView.setVisibility(View.VISIBLE);
    }

    public void hide(){
        isShow = false;
        rootView.setVisibility(View.GONE);
    }

    /**
     * Inflates the panel and adds it to the parent so that it fills the parent in both width and
     * height.
     */
    private void create(ViewGroup parent){
        parentView = parent;
        LayoutInflater inflater = (LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = createView(inflater);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parentView.addView(rootView, params);
    }

    private View createView(LayoutInflater inflater){
        // Inflated with no root, so the layout parameters are the ones create passes to addView.
        View view = inflater.inflate(R.layout.view_login, null);

        loginLayout = (LinearLayout) view.findViewById(R.id.loginLayout);

        emailEdit = (EditText) view.findViewById(R.id.emailBox);
        passwordEdit = (EditText) view.findViewById(R.id.PasswordBox);
        forgotPasswordText = (TextView) view.findViewById(R.id.TextView_ForgetPassword);
        loginBtn = (Button) view.findViewById(R.id.btn_login);
        fbLoginBtn = (Button) view.findViewById(R.id.btn_fblogin);
        signupText = (TextView) view.findViewById(R.id.textView_Signup);

        idLayout = (LinearLayout) view.findViewById(R.id.idLayout);
        idnumEdit = (EditText) view.findViewById(R.id.idNumberBox);
        idAddBtn = (Button) view.findViewById(R.id.btn_idAdd);

        // All click listeners are attached here. They read wjsApp only when clicked, which is why
        // construction can happen before show.
        setupLogin();
        setupFBLogin();
        setupForgotPassword();
        setupSignup();

        setupIDAdd();
        return view;
    }

    private void setupLogin(){
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a product number (pkno) a click does nothing and shows no message.
                String pkno = wjsApp.pkno;
                if(pkno != null && pkno.isEmpty() != true) {
                    final String email = emailEdit.getText().toString();
                    final String password = passwordEdit.getText().toString();
                    // An empty e-mail or password shows the invalid-credentials dialog without any
                    // network call.
                    if(email != null && email.isEmpty() != true && password != null && password.isEmpty() != true){
                        // The request runs on its own thread because Android does not allow
                        // network I/O on the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String pkno = wjsApp.pkno;
                                    // form parameters as alternating name/value entries
                                    List<String> params = new ArrayList<>();
                                    params.clear();
                                    params.add("ProductID");
                                    params.add(pkno);
                                    params.add("account");
                                    params.add(email);
                                    params.add("password");
                                    params.add(password);
                                    // Posts the form fields with no JSON array body and returns
                                    // the raw reply text, or null.
                                    String result = WebUtility.getDataFromGatewayPost(ApiManager.LoginURL(), (JSONArray) null, params);
                                    // A null reply, or one with no "Message" text anywhere in it,
                                    // is reported as a connection failure rather than bad
                                    // credentials.
                                    if(result!=null && result.contains("Message")){
                                        try {
                                            JSONObject jobj = new JSONObject(result);
                                            String message = jobj.getString("Message");
                                            // The comparison is exact and case-sensitive. For
                                            // example, "Ok" logs the user in, while "OK" or any
                                            // error text shows the invalid e-mail or password
                                            // dialog.
                                            if(message.equals("Ok")){
                                                // If the reply has no userToken, getString throws
                                                // JSONException; the catch below then shows the
                                                // connection-failed dialog.
                                                storePasswordLogin(wjsApp, email, password, jobj);
                                                // The broadcast stays inside this app and is sent
                                                // before onLogin, so listeners see the new login
                                                // state first.
                                                Intent broadIntent = new Intent(AppSettings.LBM_LOGINOUT);
                                                LocalBroadcastManager.getInstance(activity).sendBroadcast(broadIntent);
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if(evt!=null)
                                                            evt.onLogin();
                                                    }
                                                });
                                                // Leaves the worker at once after a successful
                                                // login.
                                                return;

                                            }
                                            else{
                                                showLoginFailed();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            showConnectFailed();
                                        }


                                    }
                                    else{
                                        showConnectFailed();
                                    }
                                } catch (Exception e) {
                                    showConnectFailed();
                                }
                            }
                        }).start();
                    }
                    else{
                            showLoginFailed();
                    }
                }
            }
        });

    }

    /** Logs the app in with an accepted e-mail and password and keeps the login (LData); a name or ID number the reply leaves out is kept empty. */
    static void storePasswordLogin(WJSApp wjsApp, String email, String password, JSONObject jobj) throws JSONException {
        wjsApp.isLogin = true;
        // Login type 0 marks an e-mail and password login; both Facebook paths set 1.
        wjsApp.ldata.loginType = 0;
        wjsApp.ldata.email = email;
        wjsApp.ldata.password = password;
        wjsApp.ldata.token = jobj.getString("userToken");
        // The reply's single userName fills both the English and the Chinese name fields.
        wjsApp.ldata.nameEn = jobj.optString("userName");
        wjsApp.ldata.nameTw = jobj.optString("userName");
        wjsApp.ldata.idNumber = jobj.optString("idNumber");
        // Persists the login data; isLogin itself is only set in memory.
        wjsApp.ldata.save(wjsApp);
    }

    /**
     * Receives the Facebook SDK's activity results and routes them to fbCallback; doFBLogin
     * registers that callback on it each time it starts a fresh login.
     */
    public CallbackManager fbCallManager;
    /**
     * Reuses the current Facebook token when it exists and has not expired, skipping the login
     * screen. Otherwise it starts the SDK login from the fragment, and the result arrives in
     * fbCallback.
     */
    private void doFBLogin(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken!=null && accessToken.isExpired()==false) {
            fbLogin(accessToken);
        }
        else {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
            LoginManager.getInstance().registerCallback(fbCallManager, fbCallback);
            // Asks for the e-mail permission because fbLogin refuses an account whose profile has
            // no e-mail.
            LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile", "email"));
        }
    }

    private void setupFBLogin(){
        fbLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFBLogin();
            }
        });

    }

    /**
     * Opens the forgot-password page in whatever app handles the URL. FLAG_ACTIVITY_NEW_TASK is
     * required because the activity is started from the Application context, not an Activity.
     */
    private void setupForgotPassword(){
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String pkno = wjsApp.pkno;
                    if(pkno != null && pkno.isEmpty() != true){
                        String url = ApiManager.GetForgotPasswordURL();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(url));
                        wjsApp.startActivity(intent);
                    }
                }
                catch (Exception e){
                }
            }
        });
    }

    /**
     * Same pattern as setupForgotPassword, but it opens the registration URL.
     */
    private void setupSignup(){
        signupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String pkno = wjsApp.pkno;
                    if(pkno != null && pkno.isEmpty() != true){
                        String url = ApiManager.GetRegisterURL();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(url));
                        wjsApp.startActivity(intent);
                    }
                }
                catch (Exception e){
                }
            }
        });
    }

    /**
     * Finishes a Facebook login whose server record had no ID number. It sends the entered number
     * together with the token that fbLogin stored.
     */
    private void setupIDAdd(){
        idAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String idnum = idnumEdit.getText().toString();
                if(idnum != null && idnum.isEmpty() != true) {
                    // The number is written into ldata on the UI thread before the request starts,
                    // and the worker reads it back from there.
                    wjsApp.ldata.idNumber = idnum;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The token is the one fbLogin saved from the Facebook login
                                // reply.
                                String token = wjsApp.ldata.token;
                                String idnum = wjsApp.ldata.idNumber;
                                List<String> params = new ArrayList<>();
                                params.clear();
                                params.add("userToken");
                                params.add(token);
                                params.add("id_number");
                                params.add(idnum);
                                String result = WebUtility.getDataFromGatewayPost(ApiManager.FBUpdateIdURL(), (JSONArray) null, params);
                                if(result!=null && result.contains("Message")){
                                    try {
                                        JSONObject jobj = new JSONObject(result);
                                        String message = jobj.getString("Message");
                                        // On "Ok" the login becomes a Facebook login (type 1), the
                                        // token is replaced by the one in this reply, and the data
                                        // is saved.
                                        if(message.equals("Ok")){
                                            wjsApp.isLogin = true;
                                            wjsApp.ldata.loginType = 1;
                                            wjsApp.ldata.token = jobj.getString("userToken");
                                            wjsApp.ldata.save(wjsApp);
                                            Intent broadIntent = new Intent(AppSettings.LBM_LOGINOUT);
                                            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadIntent);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(evt!=null)
                                                        evt.onLogin();
                                                }
                                            });
                                        }
                                        else{
                                            showLoginFailed();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else{
                                    showConnectFailed();
                                }
                            } catch (Exception e) {
                                showConnectFailed();
                            }
                        }
                    }).start();
                }
                else{
                    // An empty ID field shows the id_not_found dialog and sends nothing.
                    showIdNumberFailed();
                }
            }
        });

    }

    /**
     * Receives the result of the SDK login started in doFBLogin. Cancel and error both show the
     * same Facebook-failure dialog.
     */
    private FacebookCallback<LoginResult> fbCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            final AccessToken accessToken = loginResult.getAccessToken();
            fbLogin(accessToken);
        }

        @Override
        public void onCancel() {
            showFBLoginFailed();
        }

        @Override
        public void onError(FacebookException e) {
            showFBLoginFailed();
        }
    };

    /**
     * Kept as fields because the Graph callback fills them and the worker thread it starts reads
     * them. They are reset at the start of every Graph response.
     */
    String fid = null;
    String femail = null;
    String fname = null;

    /**
     * Asks the Graph API for the user's profile in the background. When it completes, a worker
     * thread posts the profile to the gateway, and the reply decides between finishing the login
     * and asking for an ID number.
     */
    private void fbLogin(final AccessToken accessToken){
        Loog.d(TAG, "accessToken received");
        Bundle params = new Bundle();
        params.putString("fields", "id,email,first_name,last_name,name,picture{url}");
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject user, GraphResponse response) {
                        Loog.d(TAG, "user="+user);
                        try {
                            // Cleared first so that values from an earlier response cannot carry
                            // over into this one.
                            fid = null;
                            femail = null;
                            fname = null;
                            if(user.has("id")) {
                                fid = user.getString("id");
                            }
                            if(user.has("email")) {
                                femail = user.getString("email");
                            }
                            if(user.has("name")) {
                                fname = user.getString("name");
                            }

                            // Both the Facebook id and the e-mail are required. For example, if
                            // the user refuses the e-mail permission, the profile has no "email"
                            // key, femail stays null, and the invalid-credentials dialog appears.
                            if(fid != null && femail != null) {
                                if(fname == null){
                                    fname = "";
                                }
                                // In normal mode, the Facebook e-mail and name are stored as the
                                // account's e-mail and names, and the Facebook id is stored in the
                                // password field.
                                if(onlyFBLogin == false) {
                                    wjsApp.ldata.email = femail;
                                    wjsApp.ldata.password = fid;
                                    wjsApp.ldata.nameTw = fname;
                                    wjsApp.ldata.nameEn = fname;
                                }
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String pkno = wjsApp.pkno;
                                            String email = femail;
                                            String fbID = fid;
                                            String name = fname;
                                            // Alternating name/value entries for the request, here
                                            // a single Content-Type entry marking the body as
                                            // JSON.
                                            List<String> headers = new ArrayList<>();
                                            headers.clear();
                                            headers.add("Content-Type");
                                            headers.add("application/json; charset=utf-8");
                                            JSONObject jsonParam = new JSONObject();
                                            try {
                                                jsonParam.put("ProductID", pkno);
                                                jsonParam.put("account", email);
                                                jsonParam.put("FBID", fbID);
                                                jsonParam.put("name", name);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Posts jsonParam as the body. Unlike the password
                                            // login, success is detected by a userToken in the
                                            // reply, not by a Message value.
                                            String result = WebUtility.getDataFromGatewayPost(ApiManager.FBLoginURL(), jsonParam, headers);

                                            if(result!=null && result.contains("userToken")){
                                                try {
                                                    JSONObject jobj = new JSONObject(result);
                                                    // Facebook-only mode uses the reply only to confirm
                                                    // success; ldata and isLogin are left unchanged.
                                                    if(onlyFBLogin == false) {
                                                        wjsApp.ldata.loginType = 1;
                                                        wjsApp.ldata.token = jobj.getString("userToken");

                                                        // A missing idNumber key is treated the same as an
                                                        // empty one, and either case leads to the ID entry
                                                        // step.
                                                        String idnum = "";
                                                        if (jobj.has("idNumber")) {
                                                            idnum = jobj.getString("idNumber");
                                                        }
                                                        // TextUtils.isEmpty is true for null and "". Only
                                                        // with a non-empty ID number is the login marked,
                                                        // saved and announced.
                                                        if (!TextUtils.isEmpty(idnum)) {
                                                            wjsApp.ldata.idNumber = idnum;
                                                            wjsApp.isLogin = true;
                                                            wjsApp.ldata.save(wjsApp);
                                                            Intent broadIntent = new Intent(AppSettings.LBM_LOGINOUT);
                                                            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadIntent);
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if(evt!=null)
                                                                        evt.onLogin();
                                                                }
                                                            });
                                                        }
                                                        else{
                                                            // no ID number on record yet: ask the user for it
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    idLayout.setVisibility(View.VISIBLE);
                                                                }
                                                            });
                                                        }
                                                    }
                                                    else{
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if(evt!=null)
                                                                    evt.onLogin();
                                                            }
                                                        });
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                            else{
                                                showConnectFailed();
                                            }
                                        } catch (Exception e) {
                                            showConnectFailed();
                                        }
                                    }
                                }).start();
                            }
                            else{
                                showLoginFailed();
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            showFBLoginFailed();
                        }
                    }
                });
        request.setParameters(params);
        // Runs the request off the UI thread; onCompleted is delivered later by the SDK.
        request.executeAsync();
    }


    /**
     * Each show... helper only chooses the message resource for showErrorDialog and can be called
     * from any thread.
     */
    private void showLoginFailed(){

        showErrorDialog(R.string.emailOrPasswordInvalid);
    }

    private void showFBLoginFailed(){
        showErrorDialog(R.string.facebook_login_failed);
    }

    private void showConnectFailed(){
        showErrorDialog(R.string.no_network_msg);
    }

    private void showIdNumberFailed(){
        showErrorDialog(R.string.id_not_found);
    }

    /**
     * Safe to call from worker threads because it posts itself to the UI thread. It shows a dialog
     * titled "Login" with one OK button that only closes it.
     */
    private void showErrorDialog(final int resid){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String,String> info = new HashMap<String, String>();
                info.put("pos_btn_text",
                        activity.getResources().getString(R.string.ok));
                info.put("title_text",
                        activity.getResources().getString(R.string.Login));
                info.put("msg_text",
                        activity.getResources().getString(resid));
                AcerDialogFragment dialog =
                        AcerDialogFragment.newInstance(new AcerDialogFragment.OneBtnDialogCallback() {
                            @Override
                            public void clickButton() {
                            }
                        }, info);
                try {
                    // The show call can throw, for example if the activity has already saved its
                    // state; the exception is only printed, and no dialog appears.
                    dialog.show(activity.getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

}
