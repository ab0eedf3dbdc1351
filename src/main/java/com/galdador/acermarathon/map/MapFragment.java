/*
 * Shows the current runner's race progress: a course map image picked from the runner's pace type
 * and latest checkpoint index, the live time labels, and, once the runner has finished, a table of
 * station times. All runner data is read from the CacheOri cache using AppSettings.CURRENT_EVENTID
 * and CURRENT_RUNNER_BIB. onResume and the update button ask the cache for map info, while redraws
 * happen when local broadcasts arrive in mMapReceiver. That receiver forwards map and info updates
 * as Handler messages 101 and 102, which updateView filters by cache key. The receiver lives from
 * onCreate to onDestroy, so most update methods first check that mFragmentView is bound.
 */
package com.galdador.acermarathon.map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.data.BaseFragment;
import com.galdador.acermarathon.data.CacheOri;
import com.galdador.acermarathon.data.Runner;
import com.galdador.acermarathon.tool.Loog;
import com.galdador.acermarathon.tool.NetworkTool;
import com.galdador.acermarathon.uiComp.AcerDialogFragment;
import com.galdador.wjs2018.R;
import com.galdador.wjs2018.RaceDrawerActivity;
import com.galdador.wjs2018.WJSApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MapFragment extends BaseFragment {
    private String TAG = "MapFragment";
    /**
     * Selectors passed to updateView. Handler message 102 maps to mUpdateRunnerInfo and message
     * 101 maps to mUpdateMapView.
     */
    private final int mUpdateRunnerInfo = 0;
    private final int mUpdateMapView = 1;
    /**
     * The pattern uses a 12-hour clock (hh) followed by an AM/PM marker (aaa), so the stamp alone
     * does not show a 24-hour time.
     */
    private String mTimeFormat = "yyyy.MM.dd hh:mm aaa";
    private View mFragmentView = null;
    private View runnerInfoView = null;
    private View runner7KInfoView = null;
    private View runnerFinishInfoView = null;
    /**
     * The hosting activity, captured in onCreate. It is used for cache access, layout inflation
     * and window metrics, and unregistering the receiver in onDestroy relies on it.
     */
    private Activity mContext = null;
    private LinearLayout runner_record_title = null;
    private ScrollView runner_record_scrollview = null;
    private LinearLayout update_linearLayout = null;
    private LinearLayout share_my_score_linearLayout =null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (mContext == null)
            mContext = getActivity();
        // These five actions are the ones onReceive branches on. An action added here without a
        // matching branch would be delivered but ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("Update_map");
        filter.addAction("Refresh_view");
        filter.addAction("Get_runner_info");
        filter.addAction("Update_map_info");
        filter.addAction("Update_status");

        // The receiver is registered before any view exists and stays registered after the view is
        // gone, so every redraw path it reaches must handle a null mFragmentView.
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mMapReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();

        is_mapFragment = true;
        // The cast assumes the host is RaceDrawerActivity; any other host throws
        // ClassCastException on resume.
        RaceDrawerActivity rd = (RaceDrawerActivity) getActivity();
        rd.updateActionBar(R.id.nav_race_info, 1);
        // Being offline only shows a dialog; the map request below is still issued.
        if (NetworkTool.checkNetwork(getActivity())==false) {
            RaceDrawerActivity.showNoNetworkErrorMsgDialog(rd);
        }
        // Update map if resume
        Runner r = CacheOri.getCache(mContext).getRunner(AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB);
        // The runner may be null here and is passed on as is. This method never redraws; the
        // screen changes only when a matching broadcast comes back.
        CacheOri.getCache(mContext).requestMapInfo(r, false);
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.race_map, container, false);
        mFragmentView = rootView;
        // These views are looked up once here. checkShowView and setFinishRecordView use them
        // without null checks, so both rely on onCreateView having run first.
        runnerInfoView = mFragmentView.findViewById(R.id.runner_info);
        runner7KInfoView = mFragmentView.findViewById(R.id.runner_7K_info);
        runnerFinishInfoView = mFragmentView.findViewById(R.id.runner_finish_info);
        runner_record_title = mFragmentView.findViewById(R.id.runner_record_table_title);
        runner_record_scrollview = mFragmentView.findViewById(R.id.runner_record_scrollview);
        update_linearLayout = mFragmentView.findViewById(R.id.update_linearLayout);
        share_my_score_linearLayout = mFragmentView.findViewById(R.id.share_my_score_linearLayout);
        Point displaySize = new Point();
        mContext.getWindowManager().getDefaultDisplay().getSize(displaySize);

        // setViewStatus must run after mFragmentView is set above, otherwise it returns early and
        // the screen keeps the layout's default visibility.
        updateInfo();
        setViewStatus();
        rootView.findViewById(R.id.update_time_btn).setOnClickListener(new
                       View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // When offline, only a dialog is shown, with the no-network title also used as its
               // fragment tag; the time stamp and data are left untouched.
               if (NetworkTool.checkNetwork(mContext) == false) {
                   HashMap<String, String> dialogConf = new HashMap<String, String>();
                   dialogConf.put("title_text", getResources().getString(R.string.no_network_title));
                   dialogConf.put("msg_text", getResources().getString(R.string.no_network_msg));
                   dialogConf.put("pos_btn_text", getResources().getString(R.string.ok));
                   AcerDialogFragment.newInstance(dialogConf).show(
                           getFragmentManager(), getResources().getString(R.string.no_network_title));
               } else {

                   // The time stamp records when the request was sent, not when fresh data
                   // arrives.
                   updateInfo();
                   Runner r = CacheOri.getCache(mContext).getRunner(AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB);
                   CacheOri.getCache(mContext).requestMapInfo(r, false);
               }
           }
        });

        // This layout is made visible only by checkShowView, for a finished non-7K runner whose id
        // matches the logged-in user's id number.
        share_my_score_linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RaceDrawerActivity) getActivity()).toMyScore();
            }
        });

        return rootView;
    }

    // The bar variant of the empty view is always hidden; emptyWithBarView is not applied
    private void setContentVisibility(View rootView, int mapView, int emptyWithBarView, int emptyView){
        // The fallback getView() can also be null. In that case findViewById throws inside the
        // try, and the catch logs it so that no visibility changes.
        if(rootView == null) {
            Loog.d(TAG, "rootView == null");
            rootView = getView();
        }
        try{
            rootView.findViewById(R.id.map_content).setVisibility(mapView);
            rootView.findViewById(R.id.empty_content_view).setVisibility(emptyView);
            rootView.findViewById(R.id.empty_content_view_with_bar).setVisibility(View.GONE);
        }catch (Exception e){
            if(rootView == null)
                Loog.d(TAG, "rootView == null");
             e.printStackTrace();
        }

    }

    /**
     * Picks one of four display states. The no-network state is only the starting value and is
     * never assigned afterwards, so it shows only when the event is supported but getRunnerNum()
     * returns zero or less. Returns early before the view exists; onCreateView calls it
     * once the view is bound.
     */
    @Override
    protected void setViewStatus() {
        if (mFragmentView == null) {
            Loog.d(TAG, "setViewStatus mFragmentView null");
            return;
        }
        RaceDrawerActivity rd = (RaceDrawerActivity) getActivity();
        // These codes only label the four branches of the switch below; their numeric values carry
        // no other meaning.
        final int status_chk_noSupportRunner_noNetwork = 1000;
        final int status_chk_noSupportRunner_emptyContent = 1001;
        final int status_chk_support = 1002;
        final int status_chk_noSupportEvent = 1003;

        int status = status_chk_noSupportRunner_noNetwork;



        // A map is shown only if the activity reports at least one runner and the cache also holds
        // the currently selected event and bib.
        int runNum = rd.getRunnerNum();
        Runner r = CacheOri.getCache(mContext).getRunner(AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB);
        // An unsupported event overrides every other condition. For example, with runNum 5 and a
        // cached runner, the fragment still shows the unsupported message.
        if (AppSettings.IS_ACER_SUPPORT_EVENT == false) {
            Loog.d(TAG, "IS_ACER_SUPPORT_EVENT");
            status = status_chk_noSupportEvent;
        }
        else if (runNum > 0) {
            Loog.d(TAG, "mAdapter.getCount() > 0");
            // Example: supported event, runNum 3, runner missing from cache → 1001. The empty view
            // is shown, and its zero ids leave the title and message text unchanged.
            status = status_chk_noSupportRunner_emptyContent;
            if (r != null) {
                Loog.d(TAG, "r != null");
                status = status_chk_support;
            }
        }
        Loog.d(TAG, "setViewStatus:" + status);
        switch (status) {
            case status_chk_noSupportEvent:
                setContentVisibility(mFragmentView,View.GONE,View.GONE,View.VISIBLE);
                setEmptyContentView(mFragmentView, R.string.non_acer_support_map_title, R.string.non_acer_support_map_msg, false);
                break;
            case status_chk_noSupportRunner_emptyContent:
                setContentVisibility(mFragmentView,View.GONE,View.GONE,View.VISIBLE);
                setEmptyContentView(mFragmentView, 0, 0, true);
                break;
            case status_chk_support:
                // For a supported runner, updateRunnerView fills in the time labels and picks the
                // map image.
                setContentVisibility(mFragmentView,View.VISIBLE,View.GONE,View.GONE);
                updateRunnerView();
                break;
            case status_chk_noSupportRunner_noNetwork:
                setContentVisibility(mFragmentView,View.GONE,View.VISIBLE,View.VISIBLE);
                // Passing 0 for the message keeps whatever message text the layout or an earlier
                // call left in place.
                setEmptyContentView(mFragmentView, R.string.non_acer_support_map_title, 0, true);
                break;
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread. Refresh_view and Update_status redraw
     * right away, while keyed updates go through mMapHandler so updateView can drop keys for other
     * runners.
     */
    private BroadcastReceiver mMapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Loog.d(TAG, "mMapReceiver: " + action);
            if (action.equals("Update_map")) {
                Message msg = new Message();
                msg.obj = intent.getStringExtra("Cache_key");
                msg.what = 101;
                mMapHandler.sendMessage(msg);
            }
            else if (action.equals("Refresh_view")) {
                updateRunnerView();
            }
            else if (action.equals("Get_runner_info") ||
                    action.equals("Update_map_info")) {
                Message msg = new Message();
                msg.obj = intent.getStringExtra("Cache_key");
                msg.what = 102;
                mMapHandler.sendMessage(msg);
            }else if(action.equals("Update_status")){
                setViewStatus();
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, normally
     * the main thread, so handleMessage may touch views. Codes other than 101 and 102 are ignored.
     */
    private Handler mMapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {


                case 101: // update map
                    Loog.d(TAG, "mMapHandler, UPDATE_MAP");
                    updateView((String) msg.obj, mUpdateMapView);
                    break;
                case 102: // update view
                    Loog.d(TAG, "mMapHandler, UPDATE_VIEW");
                    updateView((String) msg.obj, mUpdateRunnerInfo);
                    break;
            }
        }

    };

    private void updateView(String cacheKey, int what) {
        Loog.d(TAG, "updateView, key:" + cacheKey);
        // parseCacheKey yields the event id at index 0 and the bib at index 1. Both must equal the
        // current selection, so an update for another bib in the same event does nothing.
        String[] keys = CacheOri.getCache(mContext).parseCacheKey(cacheKey);
        if (AppSettings.CURRENT_EVENTID.equals(keys[0]) &&
                AppSettings.CURRENT_RUNNER_BIB.equals(keys[1])) {
            switch (what) {
                case mUpdateRunnerInfo:
                    updateFragmentInfo();
                    break;
                case mUpdateMapView:
                    // A map update redraws both the text and the map, while an info update only
                    // refreshes the text labels.
                    updateRunnerView();
                    break;
            }
        }
    }

    private void updateInfo() {

        // Before the view exists nothing is stamped. The formatter is created on each call with
        // the default locale.
        if (mFragmentView != null) {
            ((TextView) mFragmentView.findViewById(R.id.update_time_string)).setText(new
                    SimpleDateFormat(mTimeFormat).format(new Date()));
        }
    }

    /**
     * A resource id of 0 for the title or message means keep the current text, not clear it.
     */
    private void setEmptyContentView(View v, int titleResId, int msgResId, boolean hasBg) {
        TextView title, msg;
        v.findViewById(R.id.no_content_background);
        View iv = v.findViewById(R.id.no_content_icon);
        // The icon is always the no-runner drawable, whichever empty state called this method.
        iv.setBackgroundResource(R.drawable.ic_norunner);

        View noContentInfo = v.findViewById(R.id.no_content_info);
        noContentInfo.setVisibility(View.VISIBLE);
        title = (TextView) v.findViewById(R.id.no_content_title);
        if (titleResId != 0) {
            title.setText(titleResId);
        }
        msg = (TextView) v.findViewById(R.id.no_content_msg);
        if (msgResId != 0) {
            msg.setText(msgResId);
        }
    }

    /**
     * Returns early before the view exists or when no bib is selected. A missing runner shows zero
     * placeholders; a found runner shows its bib in runner_id.
     */
    @Override
    protected void updateFragmentInfo() {
        if (mFragmentView == null) {
            Loog.d(TAG, "updateFragmentInfo mFragmentView null");
            return;
        }

        // An empty bib means no runner is selected, so the labels keep their previous values.
        if (AppSettings.CURRENT_RUNNER_BIB.equals("")) {
            Loog.d(TAG, "updateFragmentInfo mCurrentRunnerBib empty");
            return;
        }
        Runner r = CacheOri.getCache(mContext).getRunner(AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB);

        TextView id = (TextView) mFragmentView.findViewById(R.id.runner_id);
        TextView runtime = (TextView) mFragmentView.findViewById(R.id.race_time);
        TextView runtime2 = (TextView) mFragmentView.findViewById(R.id.race_time2);
        TextView speed = (TextView) mFragmentView.findViewById(R.id.runner_speed);
        Loog.d(TAG, "AppSettings.CURRENT_RUNNER_BIB=" + AppSettings.CURRENT_RUNNER_BIB);
        // A selected bib with no cached runner resets every label to its placeholder.
        if (r == null) {
            Loog.d(TAG, "updateFragmentInfo runner null");
            id.setText(R.string.default_runner_id);
            runtime.setText("00:00:00");
            runtime2.setText("00:00:00");
            speed.setText("00:00:00");
        } else {
            // race_time gets the current time, runner_speed gets the next estimated time, and
            // race_time2 gets the estimated finish time.
            id.setText(r.mBib);
            runtime.setText(r.mTimeNow);
            speed.setText(r.mTimeNextEstimated);
            runtime2.setText(r.mTimeFinishEstimated);
        }
    }

    /**
     * Clears both the header and the rows before rebuilding, so repeated calls do not stack
     * duplicate rows.
     */
    private void setFinishRecordView(Runner r){
        runner_record_title.removeAllViews();
        TextView stage,time,pace;

        final LinearLayout content = (LinearLayout) mFragmentView.findViewById(R.id.runner_record_table);
        content.removeAllViews();

        // Inflating with a null parent drops the layout parameters declared on the item layout's
        // root, so the containers' defaults apply.
        View title = mContext.getLayoutInflater().inflate(R.layout.item_record_table, null);
        stage = (TextView) title.findViewById(R.id.item_record_stage);
        time = (TextView) title.findViewById(R.id.item_record_time);
        pace = (TextView) title.findViewById(R.id.item_record_pace);
        stage.setText("Stage");
        stage.setTextColor(Color.parseColor("#57dbae"));
        time.setText("Time");
        time.setTextColor(Color.parseColor("#57dbae"));
        pace.setText("Pace");
        pace.setTextColor(Color.parseColor("#57dbae"));

        runner_record_title.addView(title);

        // The row count comes from mStationTimeList, and the distance and time-string lists are
        // read at the same index. If either is shorter, get throws IndexOutOfBoundsException.
        for(int i=0;i<r.mStationTimeList.size();i++) {
            View view = mContext.getLayoutInflater().inflate(R.layout.item_record_table, null);
            stage = (TextView) view.findViewById(R.id.item_record_stage);
            time = (TextView) view.findViewById(R.id.item_record_time);
            pace = (TextView) view.findViewById(R.id.item_record_pace);

            // Example: "Turn Point" or its Chinese label becomes the localized turn-point text,
            // "Gun Time" becomes the gun-time text, and "21" becomes "21K".
            if(r.mStationDistanceList.get(i).equals("Turn Point")||r.mStationDistanceList.get(i).equals("折返點")){
                stage.setText(getString(R.string.turn_point));
            }else if(r.mStationDistanceList.get(i).equals("Gun Time")){
                stage.setText(getString(R.string.gun_time));
            }else {
                stage.setText(r.mStationDistanceList.get(i) + "K");
            }

            time.setText(r.mStationTimeStringList.get(i));

            // The pace list may be shorter than the station list; rows past its end get a blank
            // pace.
            if(i<r.mStationPaceList.size()) {
                pace.setText(r.mStationPaceList.get(i));
            }else{
                pace.setText("");
            }

            content.addView(view);
        }

    }

    /**
     * A null runner leaves all sections as they were. Otherwise finish state switches between the
     * finish summary with its record table and the live info with its update button.
     */
    private void checkShowView(Runner r) {
        if (r == null) {
            Loog.d(TAG, "checkShowUpdateView runner null");
            return;
        }
        if(r.isFinish()){
            runnerFinishInfoView.setVisibility(View.VISIBLE);
            runnerInfoView.setVisibility(View.GONE);
            runner_record_title.setVisibility(View.VISIBLE);
            runner_record_scrollview.setVisibility(View.VISIBLE);
            update_linearLayout.setVisibility(View.GONE);
        }else {
            runnerFinishInfoView.setVisibility(View.GONE);
            runnerInfoView.setVisibility(View.VISIBLE);
            runner_record_title.setVisibility(View.GONE);
            runner_record_scrollview.setVisibility(View.GONE);
            update_linearLayout.setVisibility(View.VISIBLE);
        }
        // For 7K, the live info view is hidden even when the runner is unfinished, and the share
        // button's visibility is left as it was before.
        if (r.mPaceType.equals("7K")) {
            runnerInfoView.setVisibility(View.GONE);
            runner7KInfoView.setVisibility(View.VISIBLE);
        } else {
            runner7KInfoView.setVisibility(View.GONE);
            if(r.isFinish()) {
                // Ids are compared ignoring case, so "a123" matches "A123"; only then is sharing
                // offered.
                if (r.mId.compareToIgnoreCase(((WJSApp) getActivity().getApplication()).ldata.idNumber) == 0) {
                    share_my_score_linearLayout.setVisibility(View.VISIBLE);
                } else {
                    share_my_score_linearLayout.setVisibility(View.GONE);
                }
            }else{
                share_my_score_linearLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the text first, then the map. updateMapView also sets which sections are visible.
     */
    private void updateRunnerView() {
        updateFragmentInfo();
        updateMapView();
    }

    private void updateMapView() {
        if (mFragmentView == null) {
            Loog.d(TAG, "updateMapView mFragmentView null");
            return;
        }

        Runner r = CacheOri.getCache(mContext).getRunner(AppSettings.CURRENT_EVENTID, AppSettings.CURRENT_RUNNER_BIB);
        // With no cached runner, the previous image and section visibility stay as they are.
        if (r == null) {
            Loog.d(TAG, "updateMapView runner null");
            return;
        }

        Loog.d(TAG, "updateMapView");
        ImageView updateMap = (ImageView) mFragmentView.findViewById(R.id.runner_map);
        updateMap.setBackgroundColor(Color.WHITE);
        // Section visibility is set before the image is chosen. 7K runners get one fixed map and
        // never a record table.
        checkShowView(r);
        if (r.mPaceType.equals("7K")) {
            updateMap.setImageResource(R.drawable.map_7);
        } else {
            if(r.isFinish()){
                // The record table is rebuilt only for finished non-7K runners, so it shows in the
                // section checkShowView just made visible.
                setFinishRecordView(r);
            }
            if (r.mPaceType.equals("MA")) {
                // For MA, each index from 0 to 10 selects its own checkpoint image, e.g. 6 →
                // ma_25k, and any other value such as -1 falls back to the start image.
                if (r.mLatestUrlMap == 10) {
                    updateMap.setImageResource(R.drawable.ma_42k);
                } else if (r.mLatestUrlMap == 9) {
                    updateMap.setImageResource(R.drawable.ma_40k);
                } else if (r.mLatestUrlMap == 8) {
                    updateMap.setImageResource(R.drawable.ma_35k);
                } else if (r.mLatestUrlMap == 7) {
                    updateMap.setImageResource(R.drawable.ma_30k);
                } else if (r.mLatestUrlMap == 6) {
                    updateMap.setImageResource(R.drawable.ma_25k);
                } else if (r.mLatestUrlMap == 5) {
                    updateMap.setImageResource(R.drawable.ma_21k);
                } else if (r.mLatestUrlMap == 4) {
                    updateMap.setImageResource(R.drawable.ma_20k);
                } else if (r.mLatestUrlMap == 3) {
                    updateMap.setImageResource(R.drawable.ma_15k);
                } else if (r.mLatestUrlMap == 2) {
                    updateMap.setImageResource(R.drawable.ma_10k);
                } else if (r.mLatestUrlMap == 1) {
                    updateMap.setImageResource(R.drawable.ma_5k);
                } else if (r.mLatestUrlMap == 0) {
                    updateMap.setImageResource(R.drawable.ma_0k);
                } else {
                    updateMap.setImageResource(R.drawable.ma_start);
                }
            } else {
                // Other pace types use indexes 1 to 4. Any other value, including 0, negative
                // values and anything above 4, shows k10_0.
                if (r.mLatestUrlMap == 4) {
                    updateMap.setImageResource(R.drawable.k10_4);
                } else if (r.mLatestUrlMap == 3) {
                    updateMap.setImageResource(R.drawable.k10_3);
                } else if (r.mLatestUrlMap == 2) {
                    updateMap.setImageResource(R.drawable.k10_2);
                } else if (r.mLatestUrlMap == 1) {
                    updateMap.setImageResource(R.drawable.k10_1);
                } else {
                    updateMap.setImageResource(R.drawable.k10_0);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering uses the activity captured in onCreate. Setting the field to null
        // afterwards makes a second onDestroy skip this block.
        if (mMapReceiver != null) {
            LocalBroadcastManager.getInstance(mContext)
                    .unregisterReceiver(mMapReceiver);
            mMapReceiver = null;
        }
    }

}
