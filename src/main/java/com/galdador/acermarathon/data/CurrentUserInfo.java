/*
 * Keeps one lazily created, process-wide user record with a login token, name, region and error
 * code. Each static accessor is synchronized and creates the instance on first use, so they can be
 * called in any order; getCurrentUserInfo logs a warning when it is the one creating it. Login
 * stores the server token and logout stores an empty token in the same instance, leaving the other
 * fields unchanged. The instance setters are not synchronized.
 */
package com.galdador.acermarathon.data;

import android.util.Log;

public class CurrentUserInfo {

    public static final String ERROR_DEF_OK = "200";


    private static CurrentUserInfo  _singleton = null;
    private static String TAG  = "CurrentUserInfo";

    private String mLoginTokenFromServer = "";
    private String mName = "";
    private String mRegion = "";
    private String mErrorCode = "";


    public static synchronized CurrentUserInfo getCurrentUserInfo() {
        if (_singleton == null) {
            _singleton = new CurrentUserInfo();

            Log.w(TAG , "call getCurrentUserInfo() before setCurrentUserLoginToken(). User Token is null");

        }

        return _singleton;
    }

    /**
     * Returns the instance so the caller can set further fields on it.
     */
    public static synchronized CurrentUserInfo setCurrentUserLoginToken(String token) {
        if (_singleton == null) {
            _singleton = new CurrentUserInfo();
        }

        _singleton.setLoginTokenFromServer(token);

        return _singleton;
    }

    public static synchronized void setCurrentUserLogout() {

        if (_singleton == null) {
            _singleton = new CurrentUserInfo();
        }

        _singleton.setLoginTokenFromServer("");

    }


    public String getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(String mErrorCode) {
        this.mErrorCode = mErrorCode;
    }

    public String getLoginTokenFromServer() {
        return mLoginTokenFromServer;
    }

    public void setLoginTokenFromServer(String mLoginTokenFromServer) {
        this.mLoginTokenFromServer = mLoginTokenFromServer;
    }


    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String mRegion) {
        this.mRegion = mRegion;
    }
}
