package com.galdador.wjs2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

/**
 * Facebook's servers, stood in for at the real SDK's edge, so that everything after it runs for real.
 * A test class that uses it declares {@code @Config(shadows = FacebookEdge.ShadowGraphRequest.class)}.
 * <ul>
 * <li>{@link #signIn}: the user is already signed in to Facebook (the SDK's current AccessToken).</li>
 * <li>{@link #answerLogin}: the Facebook login screen that LoginManager started (for result) from an
 * activity or one of its fragments answers with a signed-in user.</li>
 * <li>{@link #me}: what Graph answers to a /me request; its callback is called on the main looper.
 * Other Graph requests get no answer.</li>
 * </ul>
 * The SDK keeps its state in statics: call {@code signIn(null)} where a test needs nobody signed in.
 */
public final class FacebookEdge {

    /**
     * Read when the /me request is made, so set it before the app asks. With it null, a /me
     * request throws.
     */
    public static JSONObject me;

    public static AccessToken token(String userId) {
        // The token string "token-" + the user ID is what tests find kept, e.g.
        // "token-100000000000003". It expires an hour from now and was refreshed now, so the SDK
        // takes it as current. It uses the application ID the SDK got at initialisation.
        return new AccessToken("token-" + userId, FacebookSdk.getApplicationId(), userId,
                Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600_000L), new Date(), null);
    }

    /**
     * Signs this user in (null: signs out). First, as the phone does when the app's process starts,
     * the manifest's Facebook providers are set up (FacebookInitProvider initialises the SDK).
     */
    public static void signIn(String userId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // setupContentProvider creates each provider and runs its onCreate, as process start does.
        // This runs on every call, so each sign-in sets them up anew.
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            if (provider.name.startsWith("com.facebook.")) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        }
        // Comes after the providers because token() and the SDK's token handling need the
        // initialised SDK.
        AccessToken.setCurrentAccessToken(userId == null ? null : token(userId));
    }

    public static void answerLogin(Activity activity, String userId) throws Exception {
        // Consumes the pending start, so LoginManager must already have started its login screen,
        // or this is null.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // createTokenResult is not public. It is looked up by name and made accessible to build
        // the result the SDK builds itself.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // The result goes under the extra key that the SDK's login screen answers with.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token(userId)));
        // The original intent is passed so Robolectric can find its request code and deliver the
        // result to the activity or fragment that started it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        @RealObject
        private GraphRequest request;

        /**
         * Only /me is answered; every other request's callback is never called. The null return
         * stands for the task the real call would give.
         */
        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            if ("me".equals(request.getGraphPath())) {
                // No connection; the raw text and the parsed object are both me.
                final GraphResponse answer = new GraphResponse(request, null, me.toString(), me);
                new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(answer));
            }
            return null;
        }
    }
}
