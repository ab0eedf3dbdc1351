package com.galdador.acermarathon.data;

import android.content.Context;

import com.galdador.wjs2018.LData;

import java.util.HashMap;

/**
 * The last login, as the app stores it in one place: LData (default preferences), written by every
 * login path. LastLogin only reads it. LData keeps no region, so the region is empty.
 */
public class LastLogin {

    /**
     * Null when nobody is logged in (no stored token); else the token, name and region.
     */
    public static HashMap<String, String> getLastUserLoggedIn(Context context) {
        LData data = new LData();
        data.load(context);
        // An empty stored token is the only test for being logged out.
        if (data.token.isEmpty()) {
            return null;
        }
        HashMap<String, String> user = new HashMap<String, String>();
        user.put("KEY_LAST_LOGIN_USER_TOKEN", data.token);
        user.put("KEY_LAST_LOGIN_USER_NAME", data.nameEn);
        user.put("KEY_LAST_LOGIN_USER_REGION", "");
        return user;
    }

    public static String getLastUserLoggedInAccount(Context context) {
        LData data = new LData();
        data.load(context);
        // The email is read even when no token is stored, so it stays available after a logout,
        // for instance to fill in the login form.
        return data.email;
    }
}
