/*
 * Wraps the Facebook SDK for login and sharing. Each constructor initializes the SDK and creates
 * one CallbackManager, and registers the share callback on it; the login constructor also
 * registers the login callback. The host must hand its activity results to getCallbackManager()
 * for those callbacks to fire. Sharing goes through the ShareDialog built on the given context,
 * which must be an Activity, or a FragmentActivity for the login constructor, because the context
 * is cast.
 */
package com.galdador.acermarathon.tool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookUtil {

    private CallbackManager fbCallback = null;
    private ShareDialog shareDialog = null;

    //default
    public FacebookUtil(Context context, FacebookCallback<Sharer.Result> shareCallback){
        FacebookSdk.sdkInitialize(context);
        fbCallback = CallbackManager.Factory.create();
        shareDialog = new ShareDialog((Activity) context);
        if (shareCallback != null)
            shareDialog.registerCallback(fbCallback, shareCallback);
    }

    //login
    public FacebookUtil(Context context, FacebookCallback<LoginResult> loginCallback , FacebookCallback<Sharer.Result> shareCallback) {
        FacebookSdk.sdkInitialize(context);
        fbCallback = CallbackManager.Factory.create();
        shareDialog = new ShareDialog((FragmentActivity)context);
        if (shareCallback != null)
            shareDialog.registerCallback(fbCallback, shareCallback);
        // LoginManager is a process-wide singleton, so each instance built this way registers its
        // callback on the shared manager.
        LoginManager.getInstance().registerCallback(fbCallback ,loginCallback);
    }

    public boolean isLogin(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Logged in means a current access token exists and has not expired; no network check is
        // made.
        return accessToken != null && !accessToken.isExpired();
    }

    public CallbackManager getCallbackManager() {
        return fbCallback;
    }

    public ShareDialog getShareDialog() {
        return shareDialog;
    }

    public void startLogin(Fragment fraContext) {
        LoginManager.getInstance().logInWithReadPermissions(fraContext, Arrays.asList("email"));
    }

    /**
     * Builds a one-photo share with title as its caption, and shows the dialog only when
     * ShareDialog.canShow passes for link content.
     */
    public void shareToFacebook(String title, String subTitle, Bitmap pic) {
        SharePhoto photo = new SharePhoto.Builder()
                .setCaption(title)
                .setBitmap(pic)
                .build();

        List<SharePhoto> list = new ArrayList<SharePhoto>();
        list.add(photo);

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhotos(list)
                .build();

        if (ShareDialog.canShow(ShareLinkContent.class))
            shareDialog.show(content);
    }

    public void shareUrlToFacebook(String title , String picUrl){
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentUrl(Uri.parse(picUrl))
                .build();

        // When the dialog cannot show link content the call returns without showing anything.
        if (ShareDialog.canShow(ShareLinkContent.class))
            shareDialog.show(content);
    }
}
