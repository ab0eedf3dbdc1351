/*
 * Fills the race-info screen in two separate strands. loadEvent fetches the event for the
 * application's product number on a worker thread, records its support flag, and rewrites its row
 * in the event table. It then hands the result to the main thread for Reminder and the text views.
 * showImages rebuilds one image view per URL from the stored JSON. Both run when the view is
 * created and again on each product-images broadcast. The receiver is registered in onCreateView
 * and unregistered in onDestroyView, so it lives only as long as the views it touches.
 */
package com.galdador.wjs2018;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.db.DbConstants;
import com.galdador.acermarathon.db.DbTableEvent;
import com.galdador.acermarathon.db.EventInfo;
import com.galdador.acermarathon.tool.HttpServer;
import com.galdador.acermarathon.tool.PhoneLanguage;
import com.galdador.acermarathon.tool.Reminder;
import com.galdador.acermarathon.tool.WebUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RaceInfo tab, first of RaceEventHolderFragment's four: the race's event (title, date,
 * location, website) and the product images that WJSApp fetches. The event tells the map and photo
 * tabs whether the race is supported (AppSettings.IS_ACER_SUPPORT_EVENT).
 */
public class CalendarEventDetailFragment extends AFragment {
    private static final String TAG = "CalendarEventDetail";

    private TextView titleText;
    private TextView dateText;
    private TextView locationText;
    private TextView websiteText;
    private LinearLayout imagesLayout;
    /**
     * Bound to the main looper so the worker thread in loadEvent can hand view updates and
     * Reminder back to the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * WJSApp announces the product images once it has the product number, so the event can be
     * asked for then if it could not be before.
     */
    private BroadcastReceiver productImagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both run again because either may have had nothing to show the first time. loadEvent
            // returns early without a product number, and showImages stops when pImages does not
            // parse as a JSON array.
            loadEvent();
            showImages();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_detail, container, false);
        titleText = rootView.findViewById(R.id.event_title);
        dateText = rootView.findViewById(R.id.event_date);
        locationText = rootView.findViewById(R.id.event_location);
        websiteText = rootView.findViewById(R.id.event_website);
        imagesLayout = rootView.findViewById(R.id.event_images);

        // Registered before the first load, so an announcement that arrives while the request is
        // under way still triggers a reload. It must stay paired with the unregister in
        // onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(productImagesReceiver,
                new IntentFilter(AppSettings.LBM_PRODUCT_IMAGES));
        loadEvent();
        showImages();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering with the views, not later, keeps the receiver from filling views this
        // fragment no longer shows.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(productImagesReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((RaceDrawerActivity) getActivity()).updateActionBar(R.id.nav_race_info, 0);
    }

    private void loadEvent() {
        final WJSApp app = (WJSApp) getActivity().getApplication();
        // Without a product number there is no event to ask for. The broadcast receiver calls this
        // again later.
        if (app.pkno.isEmpty()) {
            return;
        }
        // For product 1 the query is EVENT_UID=1 followed by info_language set to the
        // phone-language value.
        final String url = ApiManager.GetEventSingleURL() + "?EVENT_UID=" + app.pkno
                + "&info_language=" + PhoneLanguage.getSendEBBGValue();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking network call, which is why this whole body runs on its own thread
                // rather than the main one.
                String ret = WebUtility.getDataFromGatewayGet(url, new ArrayList<String>());
                try {
                    JSONObject obj = new JSONObject(ret);
                    // Any status other than 0000 leaves the support flag, the table and the screen
                    // as they were.
                    if (!obj.getString("STATUS_CODE").equals("0000")) {
                        Log.d(TAG, "event not found: " + obj.optString("STATUS_MESSAGE"));
                        return;
                    }
                    final EventInfo event = new EventInfo(obj.getJSONObject("EVENT_CONTENT"));
                    // A static flag read by the map and photo tabs. It is written here, on the
                    // worker thread.
                    AppSettings.IS_ACER_SUPPORT_EVENT = event.isAcerSupported();
                    // Saved before the post, so the Reminder.updateNotification that runs next on
                    // the main thread reads the fresh row.
                    saveEvent(app, event);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Reminder.updateNotification(app);
                            showEvent(event);
                        }
                    });
                } catch (JSONException e) {
                    // A reply that is not JSON, or that lacks STATUS_CODE or EVENT_CONTENT, makes
                    // getString or getJSONObject throw. Such a reply is only logged.
                    Log.e(TAG, "event reply: " + ret);
                }
            }
        }).start();
    }

    /**
     * The event table is what Reminder reads to set the race's alarm three days before it.
     */
    private static void saveEvent(Context context, EventInfo event) {
        ContentValues cv = new ContentValues();
        cv.put(DbTableEvent.UID, event.getuId());
        cv.put(DbTableEvent.FOCUSED, event.isFollowed() ? 1 : 0);
        cv.put(DbTableEvent.ACER_SUPPORTED, event.isAcerSupported() ? 1 : 0);
        cv.put(DbTableEvent.TITLE, event.getTitle());
        cv.put(DbTableEvent.DATE, event.getDate());
        cv.put(DbTableEvent.LOCATION, event.getLocation());
        // Registered is stored as 2 and not registered as 0.
        cv.put(DbTableEvent.REGISTER_STATUS, event.isRegistered() ? 2 : 0);
        cv.put(DbTableEvent.REGISTER_DUE_DATE, event.getRegistered_date());
        cv.put(DbTableEvent.WEBSITE, event.getWebSite());
        Uri uri = DbConstants.getDbUri(DbTableEvent.TABLE_NAME);
        // Deleting any row with this UID before inserting keeps one row per event, however often
        // the tab reloads.
        context.getContentResolver().delete(uri, DbTableEvent.UID + "=?", new String[] { event.getuId() });
        context.getContentResolver().insert(uri, cv);
    }

    private void showEvent(EventInfo event) {
        // The post can run after the fragment has been detached, and then the screen is left
        // alone.
        if (!isAdded()) {
            return;
        }
        titleText.setText(event.getTitle());
        // The three parts are joined with dots in year, month, day order, each as EventInfo
        // returns it.
        dateText.setText(event.getYear() + "." + event.getMonth() + "." + event.getDay());
        locationText.setText(event.getLocation());
        websiteText.setText(event.getWebSite());
    }

    /**
     * WJSApp.pImages holds the ProductImages reply: an array of {"Url"}.
     */
    private void showImages() {
        WJSApp app = (WJSApp) getActivity().getApplication();
        // Cleared first so a second call, from the broadcast, replaces the images rather than
        // appending a duplicate set.
        imagesLayout.removeAllViews();
        try {
            JSONArray images = new JSONArray(app.pImages);
            for (int i = 0; i < images.length(); i++) {
                // Each view is added before its bitmap arrives, so the images keep the array's
                // order even when downloads finish out of order.
                final ImageView image = new ImageView(getActivity());
                // With a full width and wrapped height, adjusting the bounds makes each view's
                // height follow its bitmap's aspect ratio.
                image.setAdjustViewBounds(true);
                imagesLayout.addView(image, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // A maximum width and height of 0 leave the downloaded bitmap unscaled.
                HttpServer.getInstance(getActivity()).sendRequest(new ImageRequest(
                        images.getJSONObject(i).getString("Url"), new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                image.setImageBitmap(bitmap);
                            }
                        }, 0, 0, null, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed download is only logged and leaves its view empty.
                                Log.e(TAG, "product image: " + error);
                            }
                        }));
            }
        } catch (JSONException e) {
            // A missing or unparsable list, or an entry without Url, ends the loop. Views already
            // added stay in place.
            Log.d(TAG, "no product images yet");
        }
    }
}
