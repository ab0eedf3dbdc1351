/*
 * Shows the race photos of the current runner as a two-column thumbnail grid and opens a tapped
 * photo in a full-screen detail overlay. The runner is always looked up afresh from CacheOri by
 * AppSettings.CURRENT_EVENTID and CURRENT_RUNNER_BIB, so the grid, counts and status screens
 * follow whichever runner is current. Local broadcasts and swipe-to-refresh re-run setViewStatus
 * and the adapter. Opening a photo shows a loading dialog, renders the original image and also
 * downloads it to a temp file. Saving or sharing first needs an ID number checked by the server
 * and stored per bib prefix in SharedPreferences. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.galdador.acermarathon.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.data.BaseFragment;
import com.galdador.acermarathon.data.CacheOri;
import com.galdador.acermarathon.data.DownloadSeed;
import com.galdador.acermarathon.data.Runner;
import com.galdador.acermarathon.tool.FileIO;
import com.galdador.acermarathon.tool.HttpServer;
import com.galdador.acermarathon.tool.ImageDownloader;
import com.galdador.acermarathon.tool.Loog;
import com.galdador.acermarathon.tool.NetworkTool;
import com.galdador.acermarathon.tool.PhoneLanguage;
import com.galdador.acermarathon.uiComp.AcerDialogFragment;
import com.galdador.wjs2018.ApiManager;
import com.galdador.wjs2018.R;
import com.galdador.wjs2018.RaceDrawerActivity;
import com.galdador.wjs2018.WJSApp;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class PhotoListFragment extends BaseFragment {

    private static final int SAVE = 12345;
    private String TAG = "PhotoListFragment";
    private View mFragmentView = null;
    private Activity mContext = null;
    private ImageAdapter mImgAdapter = null;

    private SwipeRefreshLayout mSwipRefress = null;
    private GridView mPhotoListView = null;

    private LayoutInflater mInflater = null;

    /**
     * Static, so the value is shared by every instance of this fragment; read by do_action and
     * save only when type_flag is set.
     */
    private static byte[] mimg = null;
    private static Bitmap mBitmap = null;
    private ImageView mPhotoView;
    /**
     * True while the detail overlay is shown; setViewStatus does nothing in that state, and
     * updateControlBar and onBackPressed reset it.
     */
    public boolean isPhotoDetial = false;
    private RelativeLayout photoDetailLayout = null;
    private ImageView photoDetail = null;

    private String mUrl = null;
    /**
     * Path of the temp copy written by save_temp; whether this file exists decides if share does
     * anything and if onPageFinished may dismiss the loading dialog.
     */
    private String local_image_path;

    private ProgressDialog mLoadingDialog;

    /**
     * Chooses how the detail photo is loaded and saved: false uses a WebView page and a fresh
     * download, true uses a Volley ImageRequest into mPhotoView and the bytes in mimg.
     */
    private boolean type_flag = false;
    /**
     * Bib of the photo opened in detail; the part before its first "-" keys the stored ID and goes
     * into the ID check request.
     */
    private String BIB;
    /**
     * Kept so onDestroy can dismiss the ID dialog if it is still showing.
     */
    private AlertDialog alert;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The activity is cached here and reused by the adapter, the receiver and every cache
        // lookup.
        if (mContext == null) {
            mContext = getActivity();
        }
        // One fixed file name in the app's data dir, so each photo opened overwrites the previous
        // temp copy.
        local_image_path = mContext.getApplicationInfo().dataDir + "/temp.jpg";
        mTitle = getString(R.string.download_photos);

        IntentFilter filter = new IntentFilter();
        filter.addAction("Get_runner_info");
        filter.addAction("Refresh_view");
        filter.addAction("Update_status");
        filter.addAction("Update_photo");

        // Registered before onCreateView runs, which is why the receiver checks mFragmentView
        // before touching any view.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mPhotoReceiver, filter);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLoadingDialog = new ProgressDialog(getContext(), 0);
        mLoadingDialog.setCancelable(true);
        // Cancelling the loading dialog, for example with the back key, also closes the detail
        // overlay.
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onBackPressed();
            }
        });
        mLoadingDialog.setCanceledOnTouchOutside(false);

        mLoadingDialog.setMessage(getResources().getString(R.string.loading_data_msg1));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int rightElementWidth = 0;
        View layout = inflater.inflate(R.layout.race_photo_list, container, false);


        mFragmentView = layout;
        final View photoInfoLayout = layout.findViewById(R.id.photo_info);
        Point screenSize = new Point();
        mContext.getWindowManager().getDefaultDisplay().getSize(screenSize);
        // The info panel takes a third of the screen width plus one, anchored to the end: a 1080
        // px wide screen gives 361 px.
        rightElementWidth = (screenSize.x / 3) + 1;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                (rightElementWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END);
        photoInfoLayout.setLayoutParams(params);
        photoDetailLayout = layout.findViewById(R.id.photo_detail_layout);
        photoDetail = layout.findViewById(R.id.photo_detail);
        mSwipRefress = layout.findViewById(R.id.swiperefresh);
        mPhotoListView = layout.findViewById(R.id.photo_list);
        this.mImgAdapter = new ImageAdapter(this.mContext);
        mPhotoListView.setOnItemClickListener(mItemListener);
        mPhotoListView.setAdapter(mImgAdapter);
        mSwipRefress.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Offline, a dialog explains it and the spinner is stopped here, since no refresh
                // is started.
                if (!NetworkTool.checkNetwork(mContext)) {
                    HashMap<String, String> argument = new HashMap<String, String>();
                    argument.put("title_text", getResources().getString(R.string.no_network_title));
                    argument.put("msg_text", getResources().getString(R.string.no_network_msg));
                    argument.put("pos_btn_text", getResources().getString(R.string.ok));
                    AcerDialogFragment newFragment = AcerDialogFragment.newInstance(argument);
                    newFragment.show(getFragmentManager(), getResources().getString(R.string.no_network_title));

                    mSwipRefress.setRefreshing(false);
                    return;
                }

                // Asks the cache to refresh this runner's photos; the spinner is stopped when the
                // receiver gets "Update_photo".
                Runner r = CacheOri.getCache(mContext).getRunner(AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB);
                CacheOri.getCache(mContext).updateRunnerPhoto(r);
            }
        });
        mPhotoListView.setEmptyView(layout.findViewById(R.id.empty_view));
        setViewStatus();
        return layout;
    }


    @Override
    protected void setViewStatus() {
        if (isPhotoDetial) {
            return;
        }
        // Status codes chosen below: 1003 event not supported, 1002 runners and photos, 1001
        // runners but no photos, 1000 no runners.
        int status = 1000;
        // Needs the host to be a RaceDrawerActivity; any other host makes this cast throw.
        int runnerNum = ((RaceDrawerActivity) getActivity()).getRunnerNum();
        Runner r = CacheOri.getCache(mContext).getRunner(AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB);

        // The else binds to the inner if: supported event, 2 runners and a runner with 5
        // thumbnails gives 1002; 2 runners and no thumbnails gives 1001; 0 runners leaves 1000.
        if (!AppSettings.IS_ACER_SUPPORT_EVENT)
            status = 1003;
        else if (runnerNum > 0)
            if (r != null && r.mPhotoThumbnail.size() > 0)
                status = 1002;
            else
                status = 1001;
        Loog.d(TAG, "setViewStatus," + status + ",eventid:" + AppSettings.CURRENT_EVENTID + ",bib:" + AppSettings.CURRENT_RUNNER_BIB);

        switch (status) {
            case 1000:
                setContentVisibility(mFragmentView, View.GONE, View.VISIBLE, View.VISIBLE);
                setEmptyContentView(mFragmentView, R.string.no_content_photo_title, R.string.no_content_photo_msg);
                break;
            case 1001:
                setContentVisibility(mFragmentView, View.GONE, View.GONE, View.VISIBLE);
                setEmptyContentView(mFragmentView, R.string.no_content_photo_title, R.string.no_content_photo_msg);
                break;
            case 1002:
                setContentVisibility(mFragmentView, View.VISIBLE, View.GONE, View.GONE);
                // Setting the adapter again makes the grid rebuild its cells from the current
                // runner.
                mPhotoListView.setAdapter(mImgAdapter);
                updateFragmentInfo();
                break;
            case 1003:
                setContentVisibility(mFragmentView, View.GONE, View.GONE, View.VISIBLE);
                setEmptyContentView(mFragmentView, R.string.non_acer_support_photo_title, R.string.non_acer_support_photo_msg);
                break;
            default:
                break;
        }

    }

    /**
     * Shows or hides the right-hand info panel and the empty-content view; the view with a bar is
     * hidden in every case.
     */
    private void setContentVisibility(View parentView, int leftVisibility, int withBar, int emptyView) {
        parentView.findViewById(R.id.photo_info).setVisibility(leftVisibility);
        final View bar = parentView.findViewById(R.id.empty_content_view_with_bar);
        bar.setVisibility(View.GONE);
        final View empty = parentView.findViewById(R.id.empty_content_view);
        empty.setVisibility(emptyView);

    }

    @Override
    public void onResume() {
        super.onResume();
        is_mapFragment = false;
        RaceDrawerActivity raceDrawerActivity = (RaceDrawerActivity) getActivity();
        if (!NetworkTool.checkNetwork(raceDrawerActivity)) {
            RaceDrawerActivity.showNoNetworkErrorMsgDialog(raceDrawerActivity);
        }
        // Runs before setViewStatus because it clears isPhotoDetial, which would otherwise make
        // setViewStatus return early on resume.
        updateControlBar();
        setViewStatus();


    }

    private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            HashMap<String, String> argument = new HashMap<String, String>();
            AcerDialogFragment newFragment = AcerDialogFragment.newInstance(argument);
            if (!NetworkTool.checkNetwork(mContext)) {
                argument.put("title_text", getResources().getString(R.string.no_network_title));
                argument.put("msg_text", getResources().getString(R.string.no_network_msg));
                argument.put("pos_btn_text", getResources().getString(R.string.ok));
                newFragment.show(getFragmentManager(), getResources().getString(R.string.no_network_title));
                return;
            }
            // A true result from checkStorage(0) is handled as storage full and stops the photo
            // from opening.
            if (CacheOri.getCache(mContext).checkStorage(0)) {
                argument.put("title_text", getResources().getString(R.string.i_storage_full_title));
                argument.put("msg_text", getResources().getString(R.string.i_storage_full_msg));
                argument.put("pos_btn_text", getResources().getString(R.string.ok));
                newFragment.show(getFragmentManager(), getResources().getString(R.string.i_storage_full_title));
                return;
            }
            // The runner can be missing if the current event or bib changed; then the tap is
            // ignored.
            Runner r = CacheOri.getCache(mContext).getRunner(AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB);
            if (r == null) {
                Loog.d(TAG, "onItemClick ,r ==null return.");
                return;
            }
            // Thumbnail and original lists are read at the same index, so they are expected to
            // line up one to one.
            toPhotoDetail(position,
                    r.mPhotoThumbnail.get(position),
                    r.mPhotoOriginal.get(position),
                    r.mCacheKey,
                    r.mBib);

        }
    };

    /**
     * Puts the action bar back in mode 2 and closes the detail overlay if it is open.
     */
    private void updateControlBar() {
        ((RaceDrawerActivity) getActivity()).updateActionBar(R.id.nav_race_info, 2);
        if (isPhotoDetial) {
            isPhotoDetial = false;
            photoDetailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when it consumed the back press by closing the detail overlay, false to let the
     * caller handle it.
     */
    public boolean onBackPressed() {
        if (isPhotoDetial) {
            isPhotoDetial = false;
            photoDetailLayout.setVisibility(View.GONE);
            ((RaceDrawerActivity) getActivity()).updateActionBar(R.id.nav_race_info, 2);
            return true;
        }
        return false;

    }

    /**
     * Holds no list of its own: count and cells are read from the current runner on every call, so
     * notifyDataSetChanged picks up a new runner or new photos.
     */
    private class ImageAdapter extends BaseAdapter {


        private final Activity mContext;
        /**
         * Two columns, so each thumbnail is half the display width.
         */
        private int mNumColumns = 2;

        public ImageAdapter(Activity c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            Runner r = CacheOri.getCache(mContext).getRunner(AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB);
            if (r == null)
                return 0;
            return r.mPhotoThumbnail.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The first row (positions 0 and 1) gets its own view type, so its cells are never
            // recycled into later rows or the other way round.
            return position < mNumColumns ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;

            // With DISPLAY_W 1080 each cell is 540 px wide and the square thumbnail 538 px,
            // leaving a small gap.
            int photoWidth = AppSettings.DISPLAY_W / mNumColumns;
            int mThumbSize = photoWidth - 2;

            if (convertView == null) { // Not in recycle map
                convertView = mInflater.inflate(R.layout.photo_default_thumbnail, parent, false);
                convertView.setLayoutParams(new GridView.LayoutParams(mThumbSize, mThumbSize));
                imageView = (ImageView) convertView.findViewById(R.id.thumb);
            } else {
                // Because we use convertViews, we also need to "reset" the View
                imageView = (ImageView) convertView.findViewById(R.id.thumb);
                // A recycled cell is reset to wrap size and the placeholder so it doesn't show the
                // previous photo while the new one loads.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                imageView.setImageResource(R.drawable.img_default_img);
            }

            Runner r = CacheOri.getCache(mContext).getRunner(AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB);
            if (r == null) {
                Log.e(TAG, "ImageAdapter getView: r null return");
                return convertView;
            }
            String thumbUrl = r.mPhotoThumbnail.get(position);
            // mThumbnailMap is keyed by thumbnail URL; an entry holds the downloaded bitmap and
            // the view it should be shown in.
            Runner.ImageSource source = r.mThumbnailMap.get(thumbUrl);
            if (source == null) {
                source = r.new ImageSource();
                source.view = imageView;
                r.mThumbnailMap.put(thumbUrl, source);
                // Position 0 downloads at once and records its URL as the zero-position tag; later
                // positions join the download queue while that tag is non-empty, otherwise they
                // download directly.
                if (position == 0) {
                    CacheOri.getCache(mContext).downloadPhotoThumb(r, thumbUrl);
                    CacheOri.getCache(mContext).setZeroPositionTag(thumbUrl);
                } else {
                    if (CacheOri.getCache(mContext).getZeroPositionTag() != null &&
                            !CacheOri.getCache(mContext).getZeroPositionTag().equals("")) {
                        CacheOri.getCache(mContext).addDownloadQueue(new DownloadSeed(r, thumbUrl));
                    } else
                        CacheOri.getCache(mContext).downloadPhotoThumb(r, thumbUrl);
                }
            } else {

                if (source.bitmap != null) {
                    // A cached thumbnail is shown as a square of half the display width, so 540 px
                    // on a 1080 px display.
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(AppSettings.DISPLAY_W / 2, AppSettings.DISPLAY_W / 2));
                    imageView.setImageBitmap(source.bitmap);

                    // The entry is pointed at the current cell, so a recycled cell still receives
                    // this image.
                    source.view = imageView;
                } else {
                    // An entry without a bitmap yet is re-pointed at this cell and its download
                    // started again under the same position-0 and queue rules.
                    source.view = imageView;
                    r.mThumbnailMap.put(thumbUrl, source);
                    if (position == 0) {
                        CacheOri.getCache(mContext).downloadPhotoThumb(r, thumbUrl);
                        CacheOri.getCache(mContext).setZeroPositionTag(thumbUrl);
                    } else {
                        if (CacheOri.getCache(mContext).getZeroPositionTag() != null &&
                                !CacheOri.getCache(mContext).getZeroPositionTag().equals("")) {
                            CacheOri.getCache(mContext).addDownloadQueue(new DownloadSeed(r, thumbUrl));
                        } else
                            CacheOri.getCache(mContext).downloadPhotoThumb(r, thumbUrl);
                    }
                }
            }


            return convertView;
        }

    }

    private BroadcastReceiver mPhotoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Loog.d(TAG, "mPhotoReceiver : " + action);
            // Before onCreateView has bound the view there is nothing to update; onCreateView sets
            // the status itself.
            if (mFragmentView == null) {
                return;
            }
            // All three status actions re-check the status and redraw the grid; "Update_photo"
            // also ends the swipe refresh spinner.
            if (action.equals("Get_runner_info") || action.equals("Refresh_view") || action.equals("Update_status")) {
                setViewStatus();
                mImgAdapter.notifyDataSetChanged();
            } else if (action.equals("Update_photo")) {
                setViewStatus();
                mImgAdapter.notifyDataSetChanged();
                mSwipRefress.setRefreshing(false);
            }
        }
    };

    /**
     * Fills the empty-content view with the no-photo icon and the given title and message
     * resources.
     */
    private void setEmptyContentView(View parentV, int titleId, int msgId) {
        TextView title, msg;
        ImageView icon;
        View noContentLayout;

        noContentLayout = parentV.findViewById(R.id.no_content_background);
        icon = (ImageView) parentV.findViewById(R.id.no_content_icon);
        icon.setBackgroundResource(R.drawable.ic_nophoto_new);

        title = (TextView) parentV.findViewById(R.id.no_content_title);
        title.setText(titleId);

        msg = (TextView) parentV.findViewById(R.id.no_content_msg);
        msg.setText(msgId);
    }

    @Override
    protected void updateFragmentInfo() {
        Loog.d(TAG, "updateFragmentInfo, eventid:" + AppSettings.CURRENT_EVENTID + ",bib:" + AppSettings.CURRENT_RUNNER_BIB);
        Runner r = CacheOri.getCache(mContext).getRunner(AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB);
        if (r != null && r.mPhotoThumbnail.size() > 0) {
            Loog.d(TAG, "updateFragmentInfo size > 0");
            TextView runnerId = (TextView) mFragmentView.findViewById(R.id.runner_id);
            // A bib like "A-123" shows as "A" and "123" on two lines; "123" shows as is; with
            // "A-1-2" only "A" and "1" are shown.
            String[] bibParts = r.mBib.split("-");
            if (bibParts.length > 1) {
                runnerId.setText(r.mBib.split("-")[0] + "\n" + r.mBib.split("-")[1]);
            } else {
                runnerId.setText(r.mBib);
            }

            TextView photoCount = (TextView) mFragmentView.findViewById(R.id.photo_count);
            int count = r.mPhotoThumbnail.size();
            photoCount.setText(String.valueOf(count));
            TextView photoUnit = (TextView) mFragmentView.findViewById(R.id.photo_unit);
            // Singular label for exactly one photo, plural for zero or many.
            if (count == 1)
                photoUnit.setText(R.string.photo);
            else
                photoUnit.setText(R.string.photos);

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImgAdapter = null;
        // Dialogs still showing go with the fragment, so none outlives its window.
        mLoadingDialog.dismiss();
        if (alert != null) {
            alert.dismiss();
        }
        // Unregistered and nulled together, so the receiver is released only once.
        if (mPhotoReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mPhotoReceiver);
            mPhotoReceiver = null;
        }
    }


    /**
     * Marks the detail state, shows the overlay with action bar mode 5 and the loading dialog,
     * then loads the original photo at url and starts save_temp.
     */
    private void toPhotoDetail(int pos, String thumbUrl, final String url, final String cacheKey, String bib) {
        isPhotoDetial = true;
        System.gc();

        photoDetailLayout.setVisibility(View.VISIBLE);
        ((RaceDrawerActivity) getActivity()).updateActionBar(R.id.nav_race_info, 5);

        WebView webView = photoDetailLayout.findViewById(R.id.photo_detail_2);
        webView.setFocusable(false);
        webView.setBackgroundColor(Color.WHITE);

        mLoadingDialog.show();
        mUrl = url;
        BIB = bib;
        if (mUrl != null && !mUrl.equals("")) {
            if (!type_flag){
                photoDetail.setVisibility(View.GONE);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setScrollbarFadingEnabled(false);
                StringBuffer str = new StringBuffer();
                str.append("<html><head>");
                // The photo is the page's CSS background with cover sizing, centred, so it fills
                // the WebView whatever its aspect ratio.
                str.append("<style>body {background-image:url(" + mUrl + "); background-size:cover; background-repeat:no-repeat; background-position:center center;}</style>");
                str.append("<meta name=\"viewport\" content=\"width=device-width, minimum-scale=0.1\"><title></title></head><body style=\"margin: 0px;\"></body></html>");

                webView.loadDataWithBaseURL("", str.toString(), "text/html", "UTF-8", "");
                webView.setWebChromeClient(new WebChromeClient());

                webView.setWebViewClient(new WebViewClient() {

                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Dismisses only once the temp file exists; otherwise the save_temp
                        // callback dismisses it when its download finishes.
                        if(mLoadingDialog!=null && mLoadingDialog.isShowing() && new File(local_image_path).exists()){
                            Loog.d(TAG,"mLoadingDialog dismiss");
                            mLoadingDialog.dismiss();
                        }


                    }

                    // A load error shows a failure toast and closes the loading dialog so the
                    // overlay can still be used.
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        Toast.makeText(getContext(), R.string.dl_photo_fail2, Toast.LENGTH_LONG).show();
                        if(mLoadingDialog!=null && mLoadingDialog.isShowing()){
                            Loog.d(TAG,"mLoadingDialog dismiss");
                            mLoadingDialog.dismiss();
                        }
                        System.gc();
                    }
                });
            }else{
                // Width and height 0 ask Volley for the image at full size, decoded as ARGB_8888.
                ImageRequest request = new ImageRequest(mUrl,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                mBitmap = bitmap;
                                mPhotoView.setImageBitmap(mBitmap);
                                Loog.d(TAG, "download Big Pic, onResponse url:" + mUrl);
                                if(mLoadingDialog!=null && mLoadingDialog.isShowing()){
                                    Loog.d(TAG,"mLoadingDialog dismiss");
                                    mLoadingDialog.dismiss();
                                }

                            }
                        }, 0, 0, Bitmap.Config.ARGB_8888,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(getContext(), R.string.dl_photo_fail2, Toast.LENGTH_LONG).show();
                                if(mLoadingDialog!=null && mLoadingDialog.isShowing()){
                                    Loog.d(TAG,"mLoadingDialog dismiss");
                                    mLoadingDialog.dismiss();
                                }
                                System.gc();
                            }
                        });
                // 30 second timeout with no retries.
                request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
                HttpServer.getInstance(getContext()).sendRequest(request);
            }
            // Runs for both branches, so the original is also copied to local_image_path for
            // sharing.
            save_temp();
        } else
            Loog.d(TAG, "download url is null.");

    }

    /**
     * Does nothing unless the detail overlay is open; with no stored ID it asks for one first,
     * otherwise it checks the network and saves or shares.
     */
    public void do_action(boolean is_download_photo){
        if (!isPhotoDetial) {
            return;
        }

        if (type_flag && mimg == null) {
            Toast.makeText(getContext(), R.string.dl_photo_fail2, Toast.LENGTH_LONG).show();
            Log.e(TAG, "Download bitmap null!");
        } else {
            String token = getid();
            // An empty result means no ID has been stored for this bib prefix yet.
            if(token.equals("")){
                alert(is_download_photo);
            }else {
                HashMap<String, String> argument = new HashMap<String, String>();
                AcerDialogFragment newFragment = AcerDialogFragment.newInstance(argument);
                if (!NetworkTool.checkNetwork(getContext())) {
                    argument.put("title_text", getResources().getString(R.string.no_network_title));
                    argument.put("msg_text", getResources().getString(R.string.no_network_msg));
                    argument.put("pos_btn_text", getResources().getString(R.string.ok));
                    newFragment.show(getActivity().getSupportFragmentManager(), getResources().getString(R.string.no_network_title));
                    return;
                }
                if (is_download_photo) {
                    save();
                }else{
                    share();
                }
            }
        }
    }

    private void save() {
        // The write permission flag is read from the application object; without it only a dialog
        // is shown.
        boolean hasPermission= ((WJSApp)getActivity().getApplication()).hasWritePermission;

        if(!hasPermission) {
            HashMap<String, String> argument = new HashMap<String, String>();
            AcerDialogFragment newFragment = AcerDialogFragment.newInstance(argument);
            argument.put("title_text", getResources().getString(R.string.no_permission_title));
            argument.put("msg_text", getResources().getString(R.string.no_write_permission_msg));
            argument.put("pos_btn_text", getResources().getString(R.string.ok));
            newFragment.show(getActivity().getSupportFragmentManager(), getResources().getString(R.string.no_permission_title));

            return;
        }
        // With type_flag the already loaded bytes in mimg are saved; without it the original is
        // downloaded again and saved in the callback.
        if (type_flag) {
            if (mimg != null && mimg.length > 0) {
                try {
                    FileIO.savePicture(getContext(), mimg);
                    Toast.makeText(getContext(), R.string.photo_save, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.dl_photo_fail2, Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Download bitmap null!2");
                }
            } else {
                Toast.makeText(getContext(), R.string.dl_photo_fail2, Toast.LENGTH_LONG).show();
                Log.e(TAG, "Download bitmap null!");
            }
        }else{
            try {
                // The callback receives the photo bytes, or null when the download failed, which
                // gives the failure toast.
                ImageDownloader downloader = new ImageDownloader(this.mUrl, getContext(), new ImageDownloader.ImageLoaderListener() {
                    @Override
                    public void onImageDownloaded(byte[] data) {
                        if (data != null) {
                            FileIO.savePicture(getContext(), data);
                            Toast.makeText(getContext(), R.string.photo_save, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), R.string.dl_photo_fail2, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                downloader.execute();
            }catch(Exception e){
                Toast.makeText(getContext(), R.string.dl_photo_fail2, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shares the photo URL as plain text, not the image file; the temp file only has to exist,
     * otherwise nothing happens.
     */
    private void share() {
        if(new File(local_image_path).exists()) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dialog_share));
            intent.putExtra(Intent.EXTRA_TEXT, this.mUrl);

            startActivity(Intent.createChooser(intent, getString(R.string.dialog_share)));
        }
    }

    private void save_temp(){

        // Shows the loading dialog again in case it was already dismissed; the download callback
        // closes it once the temp file is written.
        mLoadingDialog.show();
        Loog.d(TAG,"@284 mLoadingDialog.show();"+mLoadingDialog);
        try {
            ImageDownloader downloader = new ImageDownloader(this.mUrl, getContext(), new ImageDownloader.ImageLoaderListener() {
                @Override
                public void onImageDownloaded(byte[] data) {
                    if (data != null) {
                        // Only a non-null download is written; on null the dialog stays open until
                        // the WebView finishes or the user cancels it.
                        FileIO.savePictureTemp(getContext(), data,local_image_path);
                        if(mLoadingDialog!=null && mLoadingDialog.isShowing()){
                            Loog.d(TAG,"mLoadingDialog dismiss");
                            mLoadingDialog.dismiss();
                        }
                    }
                }
            });
            downloader.execute();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks for an ID number, checks it with the server together with the event number and bib
     * prefix, and stores it on success.
     */
    private void alert(final boolean is_download_photo){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.dl_photo_title);
        final View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_download_photo,null);
        dialog.setView(rootView);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                HashMap<String, String> argument = new HashMap<String, String>();
                AcerDialogFragment newFragment = AcerDialogFragment.newInstance(argument);
                if (!NetworkTool.checkNetwork(getContext())) {
                    argument.put("title_text", getResources().getString(R.string.no_network_title));
                    argument.put("msg_text", getResources().getString(R.string.no_network_msg));
                    argument.put("pos_btn_text", getResources().getString(R.string.ok));
                    newFragment.show(getActivity().getSupportFragmentManager(), getResources().getString(R.string.no_network_title));
                } else {
                    EditText id = (EditText) rootView.findViewById(R.id.dl_photo_id);
                    String id_text = id.getText().toString();
                    // IDs with a space are refused before any request is made.
                    if (id_text.contains(" ")){
                        Toast.makeText(getActivity(), R.string.dl_photo_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        id_text = URLEncoder.encode(id_text, "UTF-8");
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.dl_photo_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    WJSApp app = (WJSApp) getActivity().getApplication();
                    // For example bib "A-123" sends RUNNER_BIB=A, and the URL-encoded ID goes in
                    // ID_NUMBER.
                    String url = ApiManager.GetRunPhotoAllURL()+"?EVENT_UID="+app.pkno+"&RUNNER_BIB="+BIB.split("-")[0]+"&ID_NUMBER="+id_text+"&info_language="+PhoneLanguage.getSendEBBGValue();
                    JsonObjectRequest jsonRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET,
                            url,
                            null,
                            new com.android.volley.Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject jsonObject) {
                                    try {
                                        // Status "0000" means the ID was accepted; the raw text,
                                        // not the encoded one, is stored.
                                        if (jsonObject.getString("STATUS_CODE").equals("0000")){
                                            DL dl = new DL();
                                            dl.id = id.getText().toString();
                                            setid(dl);
                                        }else {
                                            Toast.makeText(getContext(), R.string.dl_photo_fail, Toast.LENGTH_SHORT).show();
                                        }
                                        // Called in both cases: after a success do_action finds
                                        // the ID and goes on, after a refusal it finds none and
                                        // shows this dialog again.
                                        do_action(is_download_photo);
                                    } catch (Exception e) {
                                        Toast.makeText(getContext(), R.string.dl_photo_fail, Toast.LENGTH_SHORT).show();
                                        Log.e("error", String.valueOf(e));
                                    }
                                }
                            }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Toast.makeText(getContext(), volleyError.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                            30 * 1000, //Time Outs
                            0,
                            1.0f));
                    HttpServer.getInstance(getContext()).sendRequest(jsonRequest);
                }
            }

        });
        dialog.setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        this.alert = dialog.show();
        // Not cancelable, so only the OK or cancel buttons close it.
        this.alert.setCancelable(false);
    }

    /**
     * Key is the bib prefix plus DL.ID, so bib "A-123" reads key "Aid"; returns "" when nothing is
     * stored.
     */
    private String getid(){
        SharedPreferences s = getContext().getSharedPreferences("SAVE", Context.MODE_PRIVATE);
        return s.getString(BIB.split("-")[0]+DL.ID,"");
    }

    private void setid(DL d){
        // commit writes synchronously, so getid sees the new ID right away in the following
        // do_action.
        getContext().getSharedPreferences("SAVE", Context.MODE_PRIVATE).edit().putString(BIB.split("-")[0]+DL.ID,d.id).commit();
    }

    /**
     * Holder for a stored download ID; only id is written in this fragment.
     */
    public class DL{
        final static public String ID = "id";
        final static public String NAME = "name";
        public String id ;
        public String name;

    }

    /**
     * Saves the photo at mUrl in the background; the toast shows only when saving did not throw,
     * and exceptions are dropped.
     */
    public class DLimg extends AsyncTask<String,String,String>{
        @Override
        protected String doInBackground(String... strings) {
            try{
                FileIO.savePicture(getContext(), ImageDownloader.getBitmapFromURL(mUrl));
                // Used only to reach onProgressUpdate, which runs on the UI thread where the toast
                // can be shown.
                publishProgress("");
            }catch (Exception e){}
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values){
            super.onProgressUpdate(values);
            Toast.makeText(getContext(), R.string.photo_save, Toast.LENGTH_LONG).show();

        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }
    }

}
