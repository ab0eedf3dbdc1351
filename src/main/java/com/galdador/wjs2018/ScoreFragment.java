/*
 * Shows the runner's score page in a WebView, but only once the user is logged in, as recorded in
 * WJSApp.isLogin. On each resume, a logged-in user gets the login view hidden, the share button
 * shown and the page loaded; otherwise the login view is shown and the share button hidden. A
 * completed login through LoginView.Event does the same as the logged-in branch. loadUrl builds
 * the link from the login token, pkno and a language value. scoreWebViewClient shows the progress
 * bar while a page loads, and activity results are passed on to the login view's callback manager.
 */
package com.galdador.wjs2018;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galdador.acermarathon.tool.PhoneLanguage;

public class ScoreFragment extends AFragment {
    private WebView webview;
    private String url = "";
    private ProgressBar progress;
    private LoginView loginView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_score, container, false);
        webview = rootView.findViewById(R.id.webView);
        RelativeLayout scoreLayout = rootView.findViewById(R.id.scoreLayout);
        progress = rootView.findViewById(R.id.progressBar);

        // onLogin repeats the logged-in branch of onResume so the page appears straight after
        // login, without waiting for another resume.
        loginView = new LoginView(this, scoreLayout, new LoginView.Event() {
            @Override
            public void onLogin() {
                loginView.hide();

                //顯示分享按鈕
                ControlBar controlBar = ((RaceDrawerActivity)getActivity()).getControlBar();
                if(controlBar != null){
                    controlBar.showShareBtn(true);
                }

                loadUrl();
            }
        }, false);
        return rootView;
    }

    /**
     * Returns without loading when not logged in. Otherwise the URL is the runner link followed by
     * ?Token=token&product_id=pkno&info_language=value, with each value appended exactly as
     * stored.
     */
    private void loadUrl(){
        WJSApp app = (WJSApp)getActivity().getApplication();
        if(app.isLogin == false){
            return;
        }

        String token = app.ldata.token;
        String pkno = app.pkno;

        url = ApiManager.GetRunnerLinkURL();
        url += "?Token=";
        url += token;
        url += "&product_id=";
        url += pkno;
        url += "&info_language=";
        url += PhoneLanguage.getSendEBBGValue();

        webview.setWebViewClient(new scoreWebViewClient());
        // Clearing the cache and setting LOAD_NO_CACHE makes every load fetch the score page again
        // rather than show a stored copy.
        webview.clearCache(true);

        WebSettings webSettings;
        webSettings = webview.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.loadUrl(url);
    }

    @Override
    public void onResume(){
        super.onResume();

        RaceDrawerActivity parentActivity = (RaceDrawerActivity)getActivity();
        WJSApp app = (WJSApp)parentActivity.getApplication();

        //取得分享按鈕
        ControlBar controlBar = ((RaceDrawerActivity)getActivity()).getControlBar();

        // Index 3 is the score tab's position in the tab host, so the action bar matches this
        // page.
        parentActivity.updateActionBar(R.id.nav_race_info, 3);

        if( app.isLogin ) {
            loginView.hide();

            if (controlBar != null)
                controlBar.showShareBtn(true);

            // Loads again on every resume while logged in, so returning to the tab refreshes the
            // scores.
            loadUrl();
        }
        else{
            loginView.show(parentActivity);

            if(controlBar != null)
                controlBar.showShareBtn(false);
        }
    }

    /**
     * Keeps the progress bar visible from page start until the page finishes or an error is
     * reported.
     */
    private class scoreWebViewClient extends WebViewClient{

        @Override
        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progress.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            progress.setVisibility(View.GONE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // loginView exists only after onCreateView and fbCallManager may not be set, so both are
        // checked before the result is forwarded.
        if(loginView != null && loginView.fbCallManager != null)
            loginView.fbCallManager.onActivityResult(requestCode, resultCode, data);
    }

}
