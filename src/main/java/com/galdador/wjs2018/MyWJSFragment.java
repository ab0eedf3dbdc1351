/*
 * Chooses between the login view and the user's web page each time the fragment resumes. When the
 * application is logged in, it hides the login view and loads the page; otherwise it shows the
 * login view, whose success callback hides itself and loads the page. The page URL carries the
 * stored token, product number and language. The progress bar is shown before each load and hidden
 * when the page finishes or fails. Facebook results reach LoginView through onActivityResult.
 */
package com.galdador.wjs2018;

import android.content.Intent;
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

/**
 * The "my page" item of the drawer: the user's page in a WebView when logged in, the login view
 * otherwise, and the page once the login succeeds.
 */
public class MyWJSFragment extends AFragment {
    private WebView webview;
    private ProgressBar progress;
    private LoginView loginView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_score, container, false);
        webview = rootView.findViewById(R.id.webView);
        RelativeLayout layout = rootView.findViewById(R.id.scoreLayout);
        progress = rootView.findViewById(R.id.progressBar);

        // Created once per view. onResume and onActivityResult both act on this same instance.
        loginView = new LoginView(this, layout, new LoginView.Event() {
            @Override
            public void onLogin() {
                loginView.hide();
                loadUrl();
            }
        }, false);
        return rootView;
    }

    private void loadUrl() {
        WJSApp app = (WJSApp) getActivity().getApplication();
        // Also guards the login callback path: without a login there is no token to put in the
        // URL.
        if (!app.isLogin) {
            return;
        }
        String url = ApiManager.GetMyWJSURL() + "?Token=" + app.ldata.token + "&product_id=" + app.pkno
                + "&info_language=" + PhoneLanguage.getSendEBBGValue();

        // A new client on every load. Both finishing and failing hide the progress bar, so a
        // failed load does not leave it showing.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                progress.setVisibility(View.GONE);
            }
        });
        // No cache, so each load fetches the page afresh instead of showing content cached from an
        // earlier session.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        progress.setVisibility(View.VISIBLE);
        webview.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();

        RaceDrawerActivity parentActivity = (RaceDrawerActivity) getActivity();
        parentActivity.updateActionBar(R.id.nav_my_page, 0);

        // Checked again on every resume, so a login done elsewhere shows the page on return.
        if (((WJSApp) parentActivity.getApplication()).isLogin) {
            loginView.hide();
            loadUrl();
        } else {
            loginView.show(parentActivity);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Facebook login that LoginView starts from this fragment returns here.
        if (loginView != null && loginView.fbCallManager != null)
            loginView.fbCallManager.onActivityResult(requestCode, resultCode, data);
    }
}
