/*
 * Signs the user in, either immediately from a saved last login or by posting the entered account
 * and password to the login endpoint on a worker thread. onCreate copies the incoming event extras
 * into the shared _intent, so both paths forward them to the race screen through goNextPage. The
 * login button stays disabled from the tap until the worker finishes; the main-thread handler then
 * turns it back on. Error and no-network dialogs come from CreateNewAccountActivity's static
 * helpers.
 */
package com.galdador.wjs2018;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galdador.acermarathon.data.CurrentUserInfo;
import com.galdador.acermarathon.data.LastLogin;
import com.galdador.acermarathon.tool.DebugLogPrint;
import com.galdador.acermarathon.tool.NetworkTool;
import com.galdador.acermarathon.tool.WebUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private String TAG = "LoginActivity";
    public static String KEY_USER_LOGIN_TOKEN = "KEY_USER_LOGIN_TOKEN";
    public static String KEY_USER_NAME = "KEY_USER_NAME";
    public static String KEY_USER_REGION = "KEY_USER_REGION";

    /**
     * Built up over the activity's life: extras are added in onCreate, and the target class and
     * flags in goNextPage.
     */
    Intent _intent = new Intent();

    private void goNextPage() {
        _intent.setClass(this, RaceDrawerActivity.class);
        _intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The flags set here replace any added before and start the race screen in a new, cleared
        // task, so Back cannot return to this screen.
        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // finish is called before startActivity; the start still goes through because finish only
        // schedules the activity's end.
        finish();
        startActivity(_intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLogPrint.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        Context ctx = this.getApplicationContext();

        // Either extra may be absent, in which case null is copied into _intent.
        Intent intent = getIntent();
        String event_uid = intent.getStringExtra("event_uid");
        String event_acer_supported = intent.getStringExtra("event_acer_supported");
        _intent.putExtra("event_uid", event_uid);
        _intent.putExtra("event_acer_supported", event_acer_supported);

        HashMap<String, String> lastUserloggedIn = LastLogin.getLastUserLoggedIn(ctx);

        // A saved login skips the form entirely. The user info is restored from it and the method
        // returns before setContentView, so none of the view lookups below run on that path.
        if (lastUserloggedIn != null) {
            DebugLogPrint.d(TAG, "onCreate(),lastUserloggedIn != null");

            CurrentUserInfo currentUserInfo = CurrentUserInfo.setCurrentUserLoginToken(lastUserloggedIn
                    .get("KEY_LAST_LOGIN_USER_TOKEN"));
            currentUserInfo.setName(lastUserloggedIn
                    .get("KEY_LAST_LOGIN_USER_NAME"));
            currentUserInfo.setRegion(lastUserloggedIn
                    .get("KEY_LAST_LOGIN_USER_REGION"));

            goNextPage();
            return;
        } else {
            DebugLogPrint.d(TAG, "onCreate(),lastUserloggedIn == null");
            // Without a network the dialog is shown, but the form is still built so the user can
            // try again.
            boolean isNetworkAvaliable = NetworkTool.checkNetwork(ctx);
            if (!isNetworkAvaliable) {
                CreateNewAccountActivity.showNoNetworkErrorMsgDialog(this);
            }
        }

        setContentView(R.layout.marathon_login);
        TextView tV = (TextView) findViewById(R.id.TextView_ForgetPassword);
        tV.setPaintFlags(tV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        tV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent bintent = new Intent(Intent.ACTION_VIEW);
                bintent.setData(Uri.parse("https://portal.example/Portal/UTK0305_.aspx"));
                startActivity(bintent);
            }

        });

        TextView textView_Cancel = (TextView) findViewById(R.id.textView_Cancel);
        textView_Cancel.setPaintFlags(textView_Cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView emailBox = (TextView) findViewById(R.id.emailBox);
        // Prefills the email box with the account LastLogin reports as last used.
        emailBox.setText(LastLogin.getLastUserLoggedInAccount(this));
        DebugLogPrint.d(TAG, "onCreate(),LastLogin.getLastUserLoggedInAccount(this):" + LastLogin.getLastUserLoggedInAccount(this));

        // Opens the welcome page without finishing this one; CLEAR_TOP only removes activities
        // above an existing welcome instance.
        textView_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Disabled on tap so repeated taps cannot start parallel logins; the handler re-enables it
        // after a failed attempt.
        final Button login = (Button) (findViewById(R.id.btn_login));
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login.setEnabled(false);
                String email = ((EditText) findViewById(R.id.emailBox)).getText().toString();
                String password = ((EditText) findViewById(R.id.PasswordBox)).getText().toString();
                my_doLogin(email, password);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * params alternates names and values: ProductID, account, password. Success is a reply whose
     * Message is exactly "Ok"; the login is stored, the app moves on, and the method returns
     * without re-enabling the button. Any other Message shows the invalid email-or-password
     * dialog. A reply that is not JSON or has no Message shows the no-network dialog.
     */
    private void my_doLogin(final String username, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final WJSApp wjsApp = (WJSApp) getApplication();
                List<String> params = new ArrayList<>();
                params.add("ProductID");
                params.add(wjsApp.pkno);
                params.add("account");
                params.add(username);
                params.add("password");
                params.add(password);
                String result = WebUtility.getDataFromGatewayPost(ApiManager.LoginURL(), (JSONArray) null, params);
                try {
                    JSONObject jobj = new JSONObject(result);
                    if (jobj.getString("Message").equals("Ok")) {
                        // Stored on the worker thread before the UI thread navigates, so the saved
                        // data is in place when the next screen opens.
                        LoginView.storePasswordLogin(wjsApp, username, password, jobj);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                goNextPage();
                            }
                        });
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CreateNewAccountActivity.showErrorMsgDialog(LoginActivity.this, R.string.Login, R.string.emailOrPasswordInvalid);
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CreateNewAccountActivity.showNoNetworkErrorMsgDialog(LoginActivity.this);
                        }
                    });
                }
                // Reached only after the two failure paths. The handler moves the re-enable onto
                // the main thread, because views must not be touched from this worker.
                mToEnableLoginButton.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper and handleMessage runs there. The message contents are ignored.
     */
    Handler mToEnableLoginButton = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Button login = (Button) (findViewById(R.id.btn_login));
            login.setEnabled(true);
        }
    };

}
