/*
 * Holds one event both as typed fields and as HashMap entries keyed by the ITEM_* constants. The
 * map carries display values: day and month strings, title, location and drawable resource ids.
 * The title, date, location, followed and registered setters write the field and refresh the
 * matching entries, while the other setters touch only their field. Objects come from the
 * no-argument constructor (empty map), a JSON event object, or a fixed-value constructor taking a
 * boolean. Year, month and day are cut from the first eight characters of the date string by
 * position.
 */
package com.galdador.acermarathon.db;

import android.util.Log;

import com.galdador.acermarathon.tool.DebugLogPrint;
import com.galdador.wjs2018.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EventInfo extends HashMap<String, Object> {
    private static final String TAG = "EventInfo";

    public static final String ITEM_DAY = "ITEM_DAY";
    public static final String ITEM_MONTH = "ITEM_MONTH";
    public static final String ITEM_WEEK = "ITEM_WEEK";
    public static final String ITEM_TITLE = "ITEM_TITLE";
    public static final String ITEM_LOC = "ITEM_LOC";
    public static final String ITEM_FOLLOWED = "ITEM_FOLLOWED";
    public static final String ITEM_REGISTERED = "ITEM_REGISTERED";
    public static final String ITEM_DATE_ICON = "ITEM_DATE_ICON";

    /**
     * _uId defaults to "-1" and _followed to true, but no map entry reflects them until a setter
     * or the JSON constructor writes one.
     */
    private String _uId = "-1";
    private boolean _followed = true;

    private boolean _acerSupported;
    private String _title;
    private String _date = "";
    private String _location = "";
    private boolean _registered;
    private String _registeredDate = "";
    private String _webSite = "";
    private String _info = "";
    private String _userBIB = "";

    private static final String KEY_JSON_ALL_EVENTS = "ALL_EVENTS";
    private static final String KEY_JSON_EVENT_UID = "EVENT_UID";
    private static final String KEY_JSON_EVENT_FOLLOWED = "EVENT_FOLLOWED";
    private static final String KEY_JSON_EVENT_ACER_SUPPORTED = "EVENT_ACER_SUPPORTED";
    private static final String KEY_JSON_EVENT_TITLE = "EVENT_TITLE";
    private static final String KEY_JSON_EVENT_DATE = "EVENT_DATE";
    private static final String KEY_JSON_EVENT_LOCATION = "EVENT_LOCATION";
    private static final String KEY_JSON_EVENT_REGISTER_STATUS = "EVENT_REGISTER_STATUS";
    private static final String KEY_JSON_EVENT_REGISTER_DATE = "EVENT_REGISTER_DATE";
    private static final String KEY_JSON_EVENT_WEBSITE = "EVENT_WEBSITE";

    public String getUserBIB() {
        return _userBIB;
    }

    public void setUserBIB(String bib) {
        this._userBIB = bib;
    }

    private static final String DATE_FORMATER = "yyyymmdd";

    public EventInfo() {

    }

    public void setUid(String uid) {
        this._uId = uid;
    }

    /**
     * Returns characters 4-5 of the date, e.g. "03" for "20180315". A date shorter than eight
     * characters gives "00", and a null date throws NullPointerException.
     */
    public String getMonth() {
        String month = "00";
        if (_date.length() >= 8) {
            month = _date.substring(4, 6);
        }

        return month;
    }

    /**
     * Returns characters 6-7 of the date, e.g. "15" for "20180315", with the same "00" fallback.
     */
    public String getDay() {
        String day = "00";

        if (_date.length() >= 8) {
            day = _date.substring(6, 8);
        }

        return day;
    }

    /**
     * Always returns "N/A"; nothing is derived from the date.
     */
    public String getWeek() {
        String week = "N/A";

        return week;
    }

    /**
     * Parses the first four characters, giving 2018 for "20180315" and 0 for a shorter date. If
     * those four characters are not digits, Integer.parseInt throws NumberFormatException.
     */
    public int getYearInt() {
        int year = 0;

        if (_date.length() >= 8) {
            year = Integer.parseInt(_date.substring(0, 4));
        }

        return year;
    }

    public String getYear() {
        String year = "00";

        if (_date.length() >= 8) {
            year = _date.substring(0, 4);
        }

        return year;
    }

    public String getuId() {
        return _uId;
    }

    /**
     * Sets the same field as setUid.
     */
    public void setuId(String uId) {
        this._uId = uId;
    }

    public boolean isFollowed() {
        return _followed;
    }

    /**
     * Keeps the follow-button and date-icon entries in step with the flag by storing one of two
     * drawable ids for each.
     */
    public void setFollowed(boolean followed) {
        this._followed = followed;
        put(EventInfo.ITEM_FOLLOWED, (_followed ? R.drawable.btn_cal_follow_on : R.drawable.btn_cal_follow_off));
        put(EventInfo.ITEM_DATE_ICON, (_followed ? R.drawable.img_cal_date_f : R.drawable.img_cal_date_n));
    }

    public boolean isAcerSupported() {
        return _acerSupported;
    }

    public void setAcerSupported(boolean acerSupported) {
        this._acerSupported = acerSupported;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        this._title = title;
        put(EventInfo.ITEM_TITLE, _title);
    }

    public String getDate() {
        return _date;
    }

    /**
     * Stores the date and refreshes the day, month and week entries from it; week is always "N/A".
     * The year is not put into the map.
     */
    public void setDate(String date) {
        this._date = date;
        put(EventInfo.ITEM_DAY, getDay());
        put(EventInfo.ITEM_MONTH, getMonth());
        put(EventInfo.ITEM_WEEK, getWeek());
    }

    public String getLocation() {
        return _location;
    }

    public void setLocation(String location) {
        this._location = location;
        put(EventInfo.ITEM_LOC, _location);
    }

    public boolean isRegistered() {
        return _registered;
    }

    public void setRegistered(boolean registered) {
        this._registered = registered;
        // Stores 0 rather than a drawable id when the event is not registered.
        put(EventInfo.ITEM_REGISTERED, (_registered ? R.drawable.ic_cal_registrated : 0));
    }

    public String getRegistered_date() {
        return _registeredDate;
    }

    public void setRegistered_date(String registered) {
        this._registeredDate = registered;
    }

    public String getWebSite() {
        return _webSite;
    }

    public void setWebSite(String webSite) {
        this._webSite = webSite;
    }

    public String getInfo() {
        return _info;
    }

    public void setinfo(String info) {
        this._info = info;
    }

    /**
     * Builds a sample event. Every boolean takes togFollowed, the title is "true" or "false", and
     * the uid is the current time in milliseconds. The day, month and week entries are fixed
     * strings, not taken from _date.
     */
    public EventInfo(boolean togFollowed) {
        _uId = String.valueOf(System.currentTimeMillis());
        _followed = togFollowed;
        _acerSupported = togFollowed;
        _title = String.valueOf(togFollowed);
        _date = "Test Date";
        _location = "Location";
        _registered = togFollowed;
        _registeredDate = "Test Date";
        _webSite = "http://www.kimo.com.tw";

        put(EventInfo.ITEM_DAY, "30");
        put(EventInfo.ITEM_MONTH, "Feb");
        put(EventInfo.ITEM_WEEK, "Fri");
        put(EventInfo.ITEM_TITLE, _title);
        put(EventInfo.ITEM_LOC, _location);
        put(EventInfo.ITEM_FOLLOWED, (_followed ? R.drawable.btn_cal_follow_on : R.drawable.btn_cal_follow_off));
        put(EventInfo.ITEM_REGISTERED, (_registered ? R.drawable.ic_cal_registrated : 0));
        put(EventInfo.ITEM_DATE_ICON, (_followed ? R.drawable.img_cal_date_f : R.drawable.img_cal_date_n));

    }

    /**
     * Reads each key with getString, which throws JSONException when a key is missing. The error
     * is logged and rethrown, so no partly filled object reaches the caller. _info and _userBIB
     * are not read from the JSON and stay empty.
     */
    public EventInfo(JSONObject srcObj) throws JSONException {
        DebugLogPrint.d(TAG, "EventInfo(),srcObj:" + srcObj.toString());
        try {
            _uId = srcObj.getString(KEY_JSON_EVENT_UID);
            // A follow flag of "1" means followed; any other value means not followed.
            _followed = srcObj.getString(KEY_JSON_EVENT_FOLLOWED).equalsIgnoreCase("1");
            DebugLogPrint.d(TAG, "EventInfo(),_followed:" + _followed);
            _acerSupported = srcObj.getString(KEY_JSON_EVENT_ACER_SUPPORTED).equalsIgnoreCase("1");
            DebugLogPrint.d(TAG, "EventInfo(),_acerSupported:" + _acerSupported);
            DebugLogPrint.d(TAG, "EventInfo(),srcObj.getString(KEY_JSON_EVENT_ACER_SUPPORTED):" + srcObj.getString(KEY_JSON_EVENT_ACER_SUPPORTED));
            DebugLogPrint.d(TAG, "EventInfo(),srcObj.getString(KEY_JSON_EVENT_ACER_SUPPORTED).equalsIgnoreCase('1'):" + srcObj.getString(KEY_JSON_EVENT_ACER_SUPPORTED).equalsIgnoreCase("1"));
            _title = srcObj.getString(KEY_JSON_EVENT_TITLE);
            _date = srcObj.getString(KEY_JSON_EVENT_DATE);
            _location = srcObj.getString(KEY_JSON_EVENT_LOCATION);
            // Registration counts only when the status string is "2"; any other value gives false.
            _registered = srcObj.getString(KEY_JSON_EVENT_REGISTER_STATUS).equalsIgnoreCase("2");
            _registeredDate = srcObj.getString(KEY_JSON_EVENT_REGISTER_DATE);
            _webSite = srcObj.getString(KEY_JSON_EVENT_WEBSITE);

            // Fills the display entries only after all fields are set, because getDay and getMonth
            // read _date.
            put(EventInfo.ITEM_DAY, getDay());
            put(EventInfo.ITEM_MONTH, getMonth());
            put(EventInfo.ITEM_WEEK, getWeek());
            put(EventInfo.ITEM_TITLE, _title);
            put(EventInfo.ITEM_LOC, _location);
            put(EventInfo.ITEM_FOLLOWED, (_followed ? R.drawable.btn_cal_follow_on
                                                    : R.drawable.btn_cal_follow_off));
            put(EventInfo.ITEM_REGISTERED, (_registered ? R.drawable.ic_cal_registrated : 0));
            put(EventInfo.ITEM_DATE_ICON, (_followed ? R.drawable.img_cal_date_f : R.drawable.img_cal_date_n));

        } catch (JSONException jEx) {
            Log.e(TAG, "Json Data Error. srcObj: " + srcObj.toString());
            jEx.printStackTrace();
            throw jEx;
        }
    }

    @Override
    public String toString() {
        return "EventInfo [_uId=" + _uId + ", _followed=" + _followed + ", _acerSupported=" + _acerSupported + ", _title=" + _title + ", _date=" + _date + ", _location=" + _location
               + ", _registered=" + _registered + ", _registeredDate=" + _registeredDate + ", _webSite=" + _webSite + ", _info=" + _info + ", _userBIB=" + _userBIB + "]";
    }

}
