/*
 * Runs a Facebook login inside a short-lived activity and reports the outcome to its caller
 * through setResult before finishing. The launching intent chooses the flow. Without an
 * "is_auto_post" extra, it asks for read permissions, fetches the user's id with a Graph request,
 * and stores the token and id in shared preferences. With the extra, it asks for publish
 * permissions and stores only the token. The SDK delivers the login outcome to onSuccess, onCancel
 * or onError only because onActivityResult forwards each result to the callback manager created in
 * onCreate.
 */
package com.galdador.wjs2018.leaderboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.galdador.acermarathon.tool.Loog;
import com.galdador.acermarathon.tool.SharePreferenceUtility;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookLogin extends Activity implements FacebookCallback<LoginResult> {
	private static final String TAG = "FacebookLogin";
	private CallbackManager callbackManager;
	/**
	 * Set only by autoPostFacebook, so the shared callbacks can tell which flow is running.
	 */
	private boolean auto_post = false;
	/**
	 * Returned unchanged with RESULT_OK after a read-permission login.
	 */
	private Intent intent = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Loog.d(TAG, "==>onCreate");
		// The SDK is initialized before super.onCreate and before any LoginManager call below.
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		super.onCreate(savedInstanceState);

		callbackManager = CallbackManager.Factory.create();
		// Only the presence of the extra is checked, not its value.
		if(getIntent().getStringExtra("is_auto_post") == null){
			loginFacebook();
		}
		else{
			autoPostFacebook();
		}
	}

	private void loginFacebook(){
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
		LoginManager.getInstance().registerCallback(this.callbackManager, this);
	}

	private void autoPostFacebook(){
		auto_post = true;
		LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
		LoginManager.getInstance().registerCallback(this.callbackManager, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		// In the read flow the activity stays open until the asynchronous Graph request completes,
		// so setResult and finish happen inside onCompleted.
		if(auto_post == false){
			final AccessToken accessToken = loginResult.getAccessToken();
			Loog.d(TAG, "accessToken = "+accessToken.getToken());
			Bundle parameters = new Bundle();
			parameters.putString("fields", "id");
			GraphRequest request = GraphRequest.newMeRequest(
					accessToken, new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object,
								GraphResponse response) {
							Loog.d(TAG, "user="+object);
							// A missing "id" field skips storing the id; the token has already been
							// saved, and the activity finishes as a failed login.
							try{
								SharePreferenceUtility.setStringPreferences(FacebookLogin.this, "auto_post_token", accessToken.getToken());
								SharePreferenceUtility.setStringPreferences(FacebookLogin.this, "facebook_id", object.getString("id"));
							} catch(Exception e){
								e.printStackTrace();
								// Reuses the error path, so a failed id lookup, including a null
								// object, shows the same toast and returns RESULT_CANCELED.
								onError(null);
								return;
							}
							setResult(RESULT_OK, intent);
							finish();
						}
					});
			request.setParameters(parameters);
			request.executeAsync();
			// Written right after the request is queued, so it is stored whether or not
			// onCompleted later succeeds.
			SharePreferenceUtility.setBooleanPreferences(FacebookLogin.this, "facebook_login", true);
		}
		else{
			final AccessToken accessToken = loginResult.getAccessToken();
			Loog.d(TAG, "accessToken = "+accessToken.getToken());
			SharePreferenceUtility.setStringPreferences(FacebookLogin.this, "auto_post_token", accessToken.getToken());
			setResult(RESULT_OK, null);
			finish();
		}
	}

	@Override
	public void onCancel() {
		if(auto_post == true){
			// Publish flow only: overwrites any previously stored post token.
			SharePreferenceUtility.setStringPreferences(FacebookLogin.this, "auto_post_token", "");
		}
		Toast.makeText(FacebookLogin.this, "Login failed.", Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED, null);
		finish();
	}

	@Override
	public void onError(FacebookException e) {
		Toast.makeText(FacebookLogin.this, "Login failed.", Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED, null);
		finish();
	}
}
