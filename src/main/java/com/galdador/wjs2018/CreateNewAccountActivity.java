/*
 * Collects registration details, checks them locally, posts them to the register endpoint on a
 * worker thread, then either opens the race screen or shows the server's message in a one-button
 * dialog. doSignUp runs the three validators in order, reads the form on the UI thread and passes
 * the raw reply to isReponseOk. LoginActivity also reuses isReponseOk's dialog helpers. onResume
 * adds a one-shot pre-draw listener that measures the background frame and places the create
 * button and cancel link at fixed offsets from its bottom. The fields carry the measured frame
 * size and status bar height between those steps.
 */
package com.galdador.wjs2018;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galdador.acermarathon.tool.DebugLogPrint;
import com.galdador.acermarathon.tool.WebUtility;
import com.galdador.acermarathon.uiComp.AcerDialogFragment;
import com.galdador.acermarathon.uiComp.OnlyUseForCreateNewAccoutSpinnerAdapter;
import com.galdador.acermarathon.uiComp.UiUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewAccountActivity extends AActivity {
    private final static String TAG = "CreateNewAccountActivity";
    /**
     * Measured size of the background frame, filled in by the pre-draw listener in onResume. The
     * height may be replaced by the visible display height before it is used for the margins and
     * for the frame's own layout size.
     */
    private int mThisViewRealHeight = 0;
    private int mThisViewRealWidth = 0;
    /**
     * Height in pixels of the system status bar, read from the platform dimension resource; it
     * stays 0 if that resource is not found.
     */
    private int mStatusBarHeight = 0;
    /**
     * Position in R.array.nation_display_list that onCreate preselects in the region spinner, so
     * it depends on the order of that array.
     */
    private static int DEFAULT_NATION_POS = 161;

    /**
     * Opens the race screen after a successful sign-up and finishes this activity so Back does not
     * return to the filled-in form.
     */
    private void goNextPage() {
        Intent _intent = new Intent();
        _intent.setClass(this, RaceDrawerActivity.class);
        startActivity(_intent);
        finish();
    }

    /**
     * CLEAR_TOP removes any activities above an existing WelcomeActivity in the task, and finish()
     * also drops this screen.
     */
    private void GoBackWelcomePage() {
        Intent _intent = new Intent();
        _intent.setClass(this, WelcomeActivity.class);
        _intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(_intent);
        finish();
    }

    /**
     * Returns null when the reply's STATUS_CODE is "0000" (compared ignoring case); otherwise it
     * returns text to show. A missing or empty code, or the literal "null", gives the localized
     * unknown-error text, and any other code gives the server's STATUS_MESSAGE. A failing code
     * with no STATUS_MESSAGE yields "", which callers still treat as a failure because it is not
     * null. For example {"STATUS_CODE":"1002","STATUS_MESSAGE":"Email used"} returns "Email used".
     */
    public static String isReponseOk(JSONObject jo, AppCompatActivity appCompatActivity, boolean showDialog) {

        String statusCode = null;

        try {
            // getString throws when the key is absent, so the catch leaves statusCode null and the
            // next check turns that into the unknown-error case.
            statusCode = jo.getString("STATUS_CODE");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (statusCode == null || statusCode.equalsIgnoreCase("") || statusCode.equalsIgnoreCase("null")) {
            Log.w(TAG, "reponseOk(),statusCode is null:" + statusCode);
            // Only this branch can show a dialog itself; for any other non-success code the caller
            // decides how to present the returned text.
            if (showDialog) {
                showErrorMsgDialog(appCompatActivity, R.string.error_msg, R.string.internal_unknown_error_msg);
            }
            return appCompatActivity.getResources().getString(R.string.internal_unknown_error_msg);
        } else if (statusCode.equalsIgnoreCase("0000")) {
            return null;
        } else {
            String statusMsg = "";
            try {
                statusMsg = jo.getString("STATUS_MESSAGE");
            } catch (JSONException e) {
                Log.w(TAG, "reponseOk(),STATUS_MSG is null.");
                e.printStackTrace();
            }
            return statusMsg;
        }
    }

    /**
     * Builds the map AcerDialogFragment reads for a one-button dialog, with OK as the button and
     * both texts taken from string resources. The button callback does nothing extra.
     */
    protected static void showErrorMsgDialog(AppCompatActivity appCompatActivity, int titleResId, int msgResId) {
        HashMap<String, String> dialogMap = new HashMap<String, String>();
        dialogMap.put("pos_btn_text", appCompatActivity.getResources().getString(R.string.ok));
        dialogMap.put("title_text", appCompatActivity.getResources().getString(titleResId));
        dialogMap.put("msg_text", appCompatActivity.getResources().getString(msgResId));
        AcerDialogFragment alertDialog = AcerDialogFragment.newInstance(new AcerDialogFragment.OneBtnDialogCallback() {
            @Override
            public void clickButton() {
            }
        }, dialogMap); // Custom Alert Dialog

        // show can throw, for example once the activity's state has been saved; the exception is
        // only logged and no dialog appears.
        try {
            alertDialog.show(appCompatActivity.getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dialog as the resource-id overload, but the message is plain text, as needed for server
     * messages returned by isReponseOk.
     */
    protected static void showErrorMsgDialog(AppCompatActivity appCompatActivity, int titleResId, String msgText) {
        HashMap<String, String> dialogMap = new HashMap<String, String>();
        dialogMap.put("pos_btn_text", appCompatActivity.getResources().getString(R.string.ok));
        dialogMap.put("title_text", appCompatActivity.getResources().getString(titleResId));
        dialogMap.put("msg_text", msgText);
        AcerDialogFragment alertDialog = AcerDialogFragment.newInstance(new AcerDialogFragment.OneBtnDialogCallback() {
            @Override
            public void clickButton() {
            }
        }, dialogMap); // Custom Alert Dialog

        try {
            alertDialog.show(appCompatActivity.getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also used by LoginActivity when no network is available or a reply cannot be parsed.
     */
    protected static void showNoNetworkErrorMsgDialog(AppCompatActivity appCompatActivity) {
        showErrorMsgDialog(appCompatActivity, R.string.no_network_title, R.string.no_network_msg);
    }

    /**
     * Stops at the first failing check, in the order empty fields, password length, password
     * match. Each validator shows its own dialog, so the user sees one error at a time.
     */
    private void doSignUp() {
        if (!confirmNoInputIsEmpty() || !checkIfPasswordValid() || !checkIfPasswordMatched()) {
            return;
        }
        // Field values are read here on the UI thread, before the worker starts, because views
        // must not be touched from the background thread; the finished form is then captured by
        // the Runnable.
        final JSONObject form = new JSONObject();
        try {
            form.put("Email", ((EditText) findViewById(R.id.emailBox)).getText().toString());
            form.put("Password", ((EditText) findViewById(R.id.PasswordBox)).getText().toString());
            form.put("FirstName", ((EditText) findViewById(R.id.firstName)).getText().toString());
            form.put("LastName", ((EditText) findViewById(R.id.LastName)).getText().toString());
            // The region sent is the spinner item's string form, not its position.
            form.put("Region", ((Spinner) findViewById(R.id.RegionSpinner)).getSelectedItem().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The POST runs off the main thread because Android does not allow network calls on it;
        // the reply is handled back on the UI thread through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = WebUtility.getDataFromGatewayPost(ApiManager.GetRegisterURL(), form, new ArrayList<String>());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // showDialog is false so an unknown-error reply is shown once, through
                            // the create-failed dialog below, rather than twice.
                            String statusMsg = isReponseOk(new JSONObject(result), CreateNewAccountActivity.this, false);
                            if (statusMsg == null) {
                                goNextPage();
                            } else {
                                showErrorMsgDialog(CreateNewAccountActivity.this, R.string.create_new_account_failed_title, statusMsg);
                            }
                        } catch (JSONException e) {
                            showNoNetworkErrorMsgDialog(CreateNewAccountActivity.this);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Accepts passwords of 8 to 10 characters inclusive. "abcd1234" (8) passes; "abc1234" (7) and
     * any 11-character password fail and show the invalid email-or-password dialog.
     */
    private boolean checkIfPasswordValid() {
        EditText password = (EditText) findViewById(R.id.PasswordBox);
        if (password.getText().toString().length() >= 8 && password.getText().toString().length() <= 10) {
            return true;
        }
        showErrorMsgDialog(this, R.string.create_new_account_failed_title, R.string.emailOrPasswordInvalid);
        return false;
    }

    /**
     * Compares the two boxes exactly, so case and trailing spaces matter.
     */
    private boolean checkIfPasswordMatched() {
        EditText password = (EditText) findViewById(R.id.PasswordBox);
        EditText confirmPassword = (EditText) findViewById(R.id.ConfirmPasswordBox);

        if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
            showErrorMsgDialog(this, R.string.LoginPageTitleError, R.string.create_new_account_password_not_matched);
            return false;
        }
        return true;
    }

    /**
     * Only the five text boxes are checked, not the region spinner. Whitespace-only text counts as
     * filled in, since only the empty string is rejected.
     */
    private boolean confirmNoInputIsEmpty() {
        int[] checkIds = new int[]{R.id.emailBox, R.id.PasswordBox, R.id.ConfirmPasswordBox, R.id.firstName, R.id.LastName};

        for (int checkId : checkIds) {
            EditText inputBox = (EditText) findViewById(checkId);
            String targetText = inputBox.getText().toString();
            if (targetText == null || targetText.equalsIgnoreCase("")) {
                showErrorMsgDialog(this, R.string.create_new_account_failed_title, R.string.create_new_account_some_fields_empty);
                return false;
            }
        }
        return true;
    }

    /**
     * Wires the underlined cancel link back to the welcome page and the create button to doSignUp,
     * and fills the region spinner from the nation list with the preset selection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLogPrint.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marathon_create_new_account);

        TextView textView_Cancel = (TextView) findViewById(R.id.textView_CreateAccount_cancel);
        textView_Cancel.setPaintFlags(textView_Cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBackWelcomePage();
            }
        });

        Button createAccount = (Button) (findViewById(R.id.btn_createNewAccount));
        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSignUp();
            }
        });

        Spinner nationSpinner = (Spinner) findViewById(R.id.RegionSpinner);
        nationSpinner.setAdapter(new OnlyUseForCreateNewAccoutSpinnerAdapter(this,
                                                                               R.layout.create_new_account_spinner_listview_head,
                                                                               this.getResources().getStringArray(R.array.nation_display_list),
                                                                               R.layout.create_new_account_spinner_listview,
                                                                               0));
        nationSpinner.setSelection(DEFAULT_NATION_POS);
    }

    /**
     * Layout sizes are not known yet when onResume runs, so positioning waits for a pre-draw
     * listener that fires after measurement. A new listener is added on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final TextView textView_Cancel = (TextView) findViewById(R.id.textView_CreateAccount_cancel);
        final Button createAccount = (Button) (findViewById(R.id.btn_createNewAccount));
        final FrameLayout fr = (FrameLayout) findViewById(R.id.createNewAccountBgPic);
        DebugLogPrint.d(TAG, "onResume(), fr.getMeasuredHeight():" + fr.getMeasuredHeight());
        final Activity outerActivity = this;
        ViewTreeObserver fr_vto = fr.getViewTreeObserver();
        fr_vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes each registration run once; otherwise the
                // requestLayout calls below would trigger it again on the next pass.
                fr.getViewTreeObserver().removeOnPreDrawListener(this);
                mThisViewRealHeight = fr.getMeasuredHeight();
                mThisViewRealWidth = fr.getMeasuredWidth();

                DebugLogPrint.d(TAG, "mThisViewRealHeight: " + mThisViewRealHeight + " mThisViewRealWidth: " + mThisViewRealWidth
                        + ",fr.getHeight():" + fr.getHeight());
                Rect rectgle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

                // Height of the part of the window not covered by system bars. It is used as the
                // frame height when the measured height equals the full display height.
                int possibleCorrectHeight = rectgle.height();
                int displayHeight = UiUtility.getDisplayHeight(outerActivity);
                DebugLogPrint.d(TAG, "rectgle.height(): " + possibleCorrectHeight);

                DebugLogPrint.d(TAG, "display height: " + displayHeight);
                DebugLogPrint.d(TAG, "getScaleRelatedTo160Dpi():" + UiUtility.getScaleRelatedTo160Dpi(getApplicationContext())
                        + ",display height in dp: " + UiUtility.getDp(displayHeight, getApplicationContext()));

                // fix mThisViewRealHeight.
                if (displayHeight == mThisViewRealHeight) {
                    // Example: a frame measured at 1920 on a 1920-pixel display, with a 1848-pixel
                    // visible frame, becomes 1848 tall, so the margins below are computed from the
                    // visible area.
                    mThisViewRealHeight = possibleCorrectHeight;
                    DebugLogPrint.d(TAG, "Fix mThisViewRealHeight to possibleCorrectHeight: " + possibleCorrectHeight);
                }

                // getIdentifier returns 0 when the platform has no such dimension;
                // mStatusBarHeight then keeps its previous value.
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    mStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    DebugLogPrint.d(TAG, " status_bar_height: " + mStatusBarHeight);
                }
                // Assumes the button sits directly in a RelativeLayout; the cast fails otherwise.
                RelativeLayout.LayoutParams createAccountLP = (RelativeLayout.LayoutParams) createAccount.getLayoutParams();
                // Top margin that puts the button's bottom the 75 offset above the frame bottom,
                // shifted down by the status bar height. Example: a frame of 1848, an offset of
                // 225 px from getPx, a button of 144 and a status bar of 72 give 1848 - 225 - 144
                // + 72 = 1551.
                int marginFromTop = (mThisViewRealHeight - UiUtility.getPx(75, getApplicationContext()) - createAccount.getMeasuredHeight())
                        + mStatusBarHeight; // 约75dp
                DebugLogPrint.d(TAG, "createAccount marginFromTop: " + marginFromTop);
                createAccountLP.setMargins(0, marginFromTop, 0, 0);
                createAccount.requestLayout();

                RelativeLayout.LayoutParams textView_CancelLP = (RelativeLayout.LayoutParams) textView_Cancel.getLayoutParams();
                // Same placement for the cancel link but with the smaller 43 offset, so the link's
                // bottom sits lower than the button's.
                marginFromTop = (mThisViewRealHeight - UiUtility.getPx(43, getApplicationContext()) - textView_Cancel.getMeasuredHeight())
                        + mStatusBarHeight; // 约43dp
                DebugLogPrint.d(TAG, "textView_Cancel marginFromTop: " + marginFromTop);
                textView_CancelLP.setMargins(0, marginFromTop, 0, 0);
                textView_Cancel.requestLayout();

                // Fixes the frame to the measured width and the possibly corrected height, so
                // later layout passes keep that size.
                ViewGroup.LayoutParams fr_layoutParams = fr.getLayoutParams();
                fr_layoutParams.height = mThisViewRealHeight;
                fr_layoutParams.width = mThisViewRealWidth;

                fr.requestLayout();
                // Returning true lets the current frame draw; the new margins take effect on the
                // layout pass requested above.
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
