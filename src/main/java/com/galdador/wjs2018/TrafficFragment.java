/*
 * A fragment that shows race traffic information in three tabbed web panels: a remote page whose
 * address comes from ApiManager, a Google Maps page, and a map bundled in the app's assets.
 * onCreateView only fetches that address and inflates the layout. onResume looks up every view,
 * configures the WebViews, wires the tab click listeners and selects the first tab when none is
 * selected. The two WebViewClient subclasses drive the progress bar and swap in the fallback image
 * when offline or when a load fails, reading the isConnected flag that onResume sets. Further
 * helpers store strings in shared preferences and convert bitmaps to and from Base64 JPEG text.
 */
package com.galdador.wjs2018;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galdador.acermarathon.tool.NetworkTool;

import java.io.ByteArrayOutputStream;

public class TrafficFragment extends AFragment {
    public static String TAG = "TrafficFragment";
    private WebView web1,web2,web3;
    private ImageView select1,select2,select3;
    private ImageView icon1,icon2,icon3;
    private ImageView img1;
    /**
     * onCreateView overwrites this with ApiManager.GetTrafficURL() before onResume loads it, so
     * this literal is never what web1 actually loads.
     */
    private String web1_url = "http://www.raceinfo.example/raceAPI/Traffic";
    private final String web2_url = "https://www.google.com.tw/maps/@25.2384825,121.6405241,14z/data=!5m1!1e1";
    /**
     * Served from the APK's assets, so this tab loads without any network access.
     */
    private String web3_url = "file:///android_asset/wjsmap/wjsmap.html";
    private ProgressBar progress;
    /**
     * Used as the mode argument of getSharedPreferences in getid and setid, while the literal
     * "SAVE_IMG" is the preferences file name.
     */
    private static final int SAVE_IMG = 22345 ;
    /**
     * Refreshed on every onResume and read by both WebViewClient subclasses on each resource load.
     */
    private boolean isConnected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        web1_url = ApiManager.GetTrafficURL();
        View rootView = inflater.inflate(R.layout.traffic_layout, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back after the connection returns updates the flag
        // before any page loads.
        isConnected = NetworkTool.checkNetwork(this.getActivity());
        RaceDrawerActivity activity = ((RaceDrawerActivity) getActivity());
        // The dialog only warns and setup continues; the fallback image is shown later by the
        // clients' onLoadResource.
        if(isConnected == false){
            RaceDrawerActivity.showNoNetworkErrorMsgDialog(activity);
        }

        // getView() is non-null here because onCreateView returned the inflated layout; views are
        // looked up again on every resume.
        select1 = (ImageView) this.getView().findViewById(R.id.select1);
        select2 = (ImageView) this.getView().findViewById(R.id.select2);
        select3 = (ImageView) this.getView().findViewById(R.id.select3);
        icon1 = (ImageView) this.getView().findViewById(R.id.icon1);
        icon2 = (ImageView) this.getView().findViewById(R.id.icon2);
        icon3 = (ImageView) this.getView().findViewById(R.id.icon3);
        img1 = (ImageView) this.getView().findViewById(R.id.imageview);
        progress = (ProgressBar) this.getView().findViewById(R.id.progressBar);
        web1 = (WebView) this.getView().findViewById(R.id.select1_web);
        web2 = (WebView) this.getView().findViewById(R.id.select2_web);
        web3 = (WebView) this.getView().findViewById(R.id.select3_web);
        web1.setWebChromeClient(new WebChromeClient());
        web1.setWebViewClient(new webView1());
        web1.getSettings().setJavaScriptEnabled(true);
        web1.getSettings().setLoadWithOverviewMode(true);
        web1.getSettings().setUseWideViewPort(true);
        web1.getSettings().setDisplayZoomControls(true);
        //缩放功能
        web1.getSettings().setBuiltInZoomControls(true);
        //缩放至屏幕的大小
        web1.setInitialScale(1);
        web1.loadUrl(web1_url);
        web2.getSettings().setJavaScriptEnabled(true);
        // Tells the page's JavaScript (navigator.onLine) whether the device is online, using the
        // value checked above.
        web2.setNetworkAvailable(isConnected);//是否联网
        web2.setWebChromeClient(new WebChromeClient());
        web2.setWebViewClient(new webView2());
        //自适应屏幕
        web2.setInitialScale(1);
        web2.getSettings().setUseWideViewPort(true);
        //缩放工具
        web3.getSettings().setBuiltInZoomControls(true);
        //respond to the click of each menu tag
        select1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden first so a spinner left over from another tab does not linger; for web1
                // and web2 the new load's onPageStarted shows it again.
                progress.setVisibility(View.GONE);
                select1.setSelected(true);
                select2.setSelected(false);
                select3.setSelected(false);
                icon1.setImageResource(R.drawable.btn_tab_transport_p);
                icon2.setImageResource(R.drawable.btn_traffic_n);
                icon3.setImageResource(R.drawable.btn_tab_map_n);
                web3.setVisibility(View.GONE);
                web2.setVisibility(View.GONE);
                web1.setVisibility(View.VISIBLE);
                img1.setVisibility(View.GONE);
                web1.loadUrl(web1_url);
                ((RaceDrawerActivity) getActivity()).updateActionBar(R.id.nav_race_traffic,0);
            }
        });
        select2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progress.setVisibility(View.GONE);
                select1.setSelected(false);
                select2.setSelected(true);
                select3.setSelected(false);
                icon1.setImageResource(R.drawable.btn_tab_transport_n);
                icon2.setImageResource(R.drawable.btn_traffic_p);
                icon3.setImageResource(R.drawable.btn_tab_map_n);
                web3.setVisibility(View.GONE);
                web1.setVisibility(View.GONE);
                web2.setVisibility(View.VISIBLE);
                img1.setVisibility(View.GONE);
                web2.loadUrl(web2_url);
                ((RaceDrawerActivity) getActivity()).updateActionBar(R.id.nav_race_traffic,1);
            }
        });
        select3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progress.setVisibility(View.GONE);
                select1.setSelected(false);
                select2.setSelected(false);
                select3.setSelected(true);
                icon1.setImageResource(R.drawable.btn_tab_transport_n);
                icon2.setImageResource(R.drawable.btn_traffic_n);
                icon3.setImageResource(R.drawable.btn_tab_map_p);
                web2.setVisibility(View.GONE);
                web1.setVisibility(View.GONE);
                web3.setVisibility(View.VISIBLE);
                img1.setVisibility(View.GONE);
                web3.loadUrl(web3_url);
                ((RaceDrawerActivity) getActivity()).updateActionBar(R.id.nav_race_traffic,2);
            }
        });

        //set default click item
        if(!select1.isSelected() && !select2.isSelected() && !select3.isSelected()) {
            // Only runs when no tab view is selected, as on the first resume. When the same view
            // hierarchy resumes again, the earlier selection persists, this block is skipped and
            // nothing is reloaded.
            select1.setSelected(true);
            select2.setSelected(false);
            select3.setSelected(false);
            icon1.setImageResource(R.drawable.btn_tab_transport_p);
            icon2.setImageResource(R.drawable.btn_traffic_n);
            icon3.setImageResource(R.drawable.btn_tab_map_n);
            web3.setVisibility(View.GONE);
            web2.setVisibility(View.GONE);
            web1.setVisibility(View.VISIBLE);
            web1.loadUrl(web1_url);
            ((RaceDrawerActivity) getActivity()).updateActionBar(R.id.nav_race_traffic,0);
        }

    }


    /**
     * Client for web1: shows the spinner while a page loads and replaces the panels with img1 when
     * offline or on error.
     */
    private class webView1 extends WebViewClient {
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
            // Returning the superclass result leaves navigation to the WebView, so followed links
            // open inside the same panel.
            return super.shouldOverrideUrlLoading(view, url);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Called once for every resource requested. When offline, it hides web1 and web2 and
            // shows the fallback image, leaving web3 as it is.
            if ( !isConnected ) {
                web1.setVisibility(View.GONE);
                web2.setVisibility(View.GONE);
                img1.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Also fires for a failed subresource, not only the main page, so a single broken
            // image hides all three panels.
            progress.setVisibility(View.GONE);
            web1.setVisibility(View.GONE);
            web2.setVisibility(View.GONE);
            web3.setVisibility(View.GONE);
            img1.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Same behaviour as webView1, attached to web2.
     */
    private class webView2 extends WebViewClient {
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
        public void onLoadResource(WebView view, String url) {
            if ( !isConnected ) {
                web1.setVisibility(View.GONE);
                web2.setVisibility(View.GONE);
                img1.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            progress.setVisibility(View.GONE);
            web1.setVisibility(View.GONE);
            web2.setVisibility(View.GONE);
            web3.setVisibility(View.GONE);
            img1.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Reads from the same preferences file that setid writes.
     */
    private String getid(String key) {
        SharedPreferences prefs = getActivity().getSharedPreferences("SAVE_IMG", SAVE_IMG);

        // Returns an empty string when nothing is stored for key.
        return  prefs.getString(key, "");
    }

    private void setid(String key, String value) {
        // An empty value is ignored, so "" never overwrites a stored entry. This also drops the ""
        // that getBase64SringForBitmap returns for small images.
        if(value.equals(""))
            return;

        SharedPreferences prefs = getActivity().getSharedPreferences("SAVE_IMG", SAVE_IMG);

        // commit() writes synchronously on the calling thread; its boolean success result is
        // discarded.
        prefs.edit().putString(key, value).commit();
    }

    /**
     * 图片转成byte[]
     *
     * @param bitmap
     * @return
     */
    public byte[] getBytesFromBitmap(Bitmap bitmap) {

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 70, which loses any transparency. The result is lossy, so
        // decoding it does not restore the original pixels.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);

        return output.toByteArray();

    }

    /**
     * 图片转成String
     *
     * @param bitmap
     * @return
     */
    public String getBase64SringForBitmap(Bitmap bitmap,int pSQLSIZE) {

        byte[] byteArray = getBytesFromBitmap(bitmap);
        Log.i("b", byteArray.length+"");
        // Returns "" when the compressed size is below pSQLSIZE. For example, a 5000-byte JPEG
        // with pSQLSIZE 8000 yields "", while a 9000-byte JPEG is encoded. NO_WRAP keeps the
        // output on a single line.
        if(byteArray.length < pSQLSIZE)
            return "";
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);

    }

    /**
     * 利用Base64将string变成bitmap
     *
     * @param string
     * @return
     */
    public Bitmap getBase64(String string) {
        // DEFAULT decoding also accepts single-line NO_WRAP text. BitmapFactory returns null when
        // the bytes are not a decodable image.
        byte[] bitmapArray = Base64.decode(string, Base64.DEFAULT);
        // decode all the bytes, as a cut-off image does not decode
        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        return bitmap;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // screen width relative to the given size, as a percentage
    private float getScale(int size) {
        // The width is in pixels of the default display.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // For example, a width of 1080 and a size of 720 give 1.5, which becomes 150.0 below.
        Double val = new Double(width)/new Double(size);
        val = val * 100d;
        return val.floatValue();
    }

    /**
     * Holds three key constants and a name/img pair of fields.
     */
    public class DL {
        public static final String NAME = "name";
        public static final String IMG1 = "img1";
        public static final String IMG2 = "img2";

        public String name;
        public String img;
    }

}
