/*
 * Shows the race-area weather page: loadData puts up a blocking dialog, then a worker thread calls
 * three gateway endpoints in turn (air quality, a multi-day forecast and a short-range forecast)
 * and parses each JSON reply into plain string fields and two lists of FutureWeatherInfo. When the
 * worker finishes, one runnable on the UI thread dismisses the dialog and builds the rows: one per
 * upcoming day in linear_week_weather and one per later time slot in linear_time_weather, with the
 * first slot filling the current-conditions views. The lists are cleared at the start of each
 * load. getWeatherIconResource, getDayOfWeek and parseDate only turn parsed strings into icons and
 * weekday names.
 */
package com.galdador.wjs2018;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.acermarathon.tool.Loog;
import com.galdador.acermarathon.tool.NetworkTool;
import com.galdador.acermarathon.tool.WebUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosted by a RaceDrawerActivity, since onResume casts to it. The worker thread fills the string
 * fields and the two lists below, and the UI runnable posted at the end of the worker reads them,
 * so the worker is their only writer while a load runs.
 */
public class WeatherFragment extends AFragment {
    public static String TAG= "WeatherFragment";

    private ImageView img_weather_now;
    private TextView  tv_weather_now;
    private TextView tv_temperature_now;
    private TextView tv_humidity;
    private TextView tv_humidity_high;
    private TextView  tv_pm25;
    private TextView tv_sunrise;
    private TextView tv_sunset;
    /**
     * Containers for the hourly-slot rows and the per-day rows; each load appends rows with
     * addView and nothing here removes them.
     */
    private LinearLayout linear_time_weather;
    private LinearLayout linear_week_weather;
    private ProgressDialog mLoadingDialog = null;
    private TextView tv_environment_source;

    /**
     * Filled by the worker. loadData does not reset them, so a failed parse leaves the value from
     * an earlier load or the initial empty string.
     */
    private String sunrise="";
    private String sunset="";
    private String pm25="";
    private String weather_desc="";

    /**
     * Short-range slots, at most four: entry 0 feeds the current-conditions views and the rest
     * become time rows. Only the Wx branch of the second response creates entries; the T and RH
     * branches fill them by position.
     */
    private List<FutureWeatherInfo> futureTime_list = new ArrayList<FutureWeatherInfo>();
    /**
     * One entry per upcoming day, created only in the PoP branch of the multi-day response and
     * completed in place by the Wx, MinT and MaxT branches.
     */
    private List<FutureWeatherInfo> futureWeek_list = new ArrayList<FutureWeatherInfo>();

    /**
     * Window of the first PoP period: its start and end, plus the values of the first two periods
     * with "%" appended. The UI step picks the before or after value by comparing a time with
     * pop_time_after.
     */
    private String pop_time_before="";//pop:降雨機率
    private String pop_time_after="";
    private String pop_value_before="";
    private String pop_value_after="";

    /**
     * Day offsets from today covered by the weekly list. Loops start their counter at index and
     * stop when it reaches futureWeekDays, so with 1 and 4 the offsets are 1, 2 and 3, three days
     * at most.
     */
    private int futureWeekDays = 4;
    private int index = 1;


    /**
     * Reuses one dialog across calls. It cannot be cancelled, so only the dismiss in loadData's UI
     * step, or onDestroy, closes it.
     */
    private void showLodingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(getActivity(), 0);
        }
        mLoadingDialog.setCancelable(false);//是否可以被取消息
        mLoadingDialog.setCanceledOnTouchOutside(false);//是否可以點到自己視窗外以外自動關閉?
        mLoadingDialog.setMessage(getActivity().getResources().getString(R.string.loading_data_msg1));
        mLoadingDialog.show();
        Loog.d(TAG,"mLoadingDialog.show();"+mLoadingDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Every widget is looked up before loadData runs, because the load's UI step writes to all
        // of them.
        View view = inflater.inflate(R.layout.fragment_environment, container, false);
        img_weather_now = (ImageView)view.findViewById(R.id.img_weather_now);
        tv_weather_now = (TextView)view.findViewById(R.id.tv_weather_now);
        tv_temperature_now = (TextView)view.findViewById(R.id.tv_temperature_now);
        tv_humidity = (TextView)view.findViewById(R.id.tv_humidity);
        tv_humidity_high= (TextView)view.findViewById(R.id.tv_humidity_high);
        tv_pm25 = (TextView)view.findViewById(R.id.tv_pm25);
        tv_sunrise = (TextView)view.findViewById(R.id.tv_sunrise);
        tv_sunset = (TextView)view.findViewById(R.id.tv_sunset);
        tv_environment_source =  (TextView)view.findViewById(R.id.tv_environment_source);
        tv_environment_source.setText(getString(R.string.environment_source));

        linear_time_weather = (LinearLayout)view.findViewById(R.id.linear_time_weather);
        linear_week_weather = (LinearLayout)view.findViewById(R.id.linear_week_weather);

        // Each view creation starts a fresh network load.
        loadData();
       return view;
    }

    private void loadData() {
        showLodingDialog();
        // A new view starts from empty lists, so the rows of an earlier load are not shown again.
        futureTime_list.clear();
        futureWeek_list.clear();
        // Taken here, on the UI thread, as the worker may run on after the fragment is detached.
        final Activity activity = getActivity();
        // The three requests run one after another on this thread. Each has its own try, so a
        // failure in one still lets the later requests and the UI step run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WJSApp app = (WJSApp) activity.getApplication();
                List<String> headerlist = new ArrayList<String>();
                headerlist.clear();
                // Headers are appended in name-then-value order: ProductID with the app's pkno,
                // then Content-Type.
                headerlist.add("ProductID");
                headerlist.add(app.pkno);
                headerlist.add("Content-Type");
                headerlist.add("application/json");

                String _site = "萬里";
                // 空氣品質指標 AQI
                String aqi_url = ApiManager.GetAQIURL() + "?SiteName="+_site;
                String aqi_response = WebUtility.getDataFromGatewayGet(aqi_url, headerlist);
                // Only the top-level "AQI" field is read. A bad reply leaves pm25 unchanged.
                try {
                    JSONObject recordsObj = new JSONObject(aqi_response);
                    pm25 =recordsObj.getString("AQI");
                    Loog.d(TAG,"aqi_response="+aqi_response);
                }catch (Exception e){
                    e.printStackTrace();
                }


                String _locationsName = "萬里區";
                //一般天氣預報 (F-D0047)
                String three_day_range_url = ApiManager.GetWeatherURL() + "?LocationName="+ _locationsName +"&Dataset=F-D0047-071";
                String three_day_range_response = WebUtility.getDataFromGatewayGet(three_day_range_url, headerlist);
                // The times in these patterns are literal text, because digits and colons are not
                // pattern letters, so format yields the date followed by a fixed time.
                final SimpleDateFormat dateFormat_6 = new SimpleDateFormat("yyyy-MM-dd 06:00:00");
                final SimpleDateFormat dateFormat_18 = new SimpleDateFormat("yyyy-MM-dd 18:00:00");
                try {
                    JSONObject recordsObj = new JSONObject(three_day_range_response);
                    JSONObject jsonweatherObj = recordsObj.getJSONObject("Weather");
                    JSONObject jrecords = jsonweatherObj.getJSONObject("records");
                    JSONArray locationsArray = jrecords.getJSONArray("locations");
                    JSONObject locationsObj = (JSONObject) locationsArray.get(0);

                    JSONArray locationArray = locationsObj.getJSONArray("location");
                    JSONObject locationObj = (JSONObject) locationArray.get(0);
                    JSONArray recordArray = locationObj.getJSONArray("weatherElement");
                    // Only the PoP branch adds to futureWeek_list, and the Wx, MaxT and MinT
                    // branches read futureWeek_list.get(intindex - 1). They therefore need PoP
                    // earlier in weatherElement. If it comes later, the get throws, the catch
                    // below ends this parse, and the remaining elements are skipped.
                    for(int i = 0; i < recordArray.length(); i++) {
                        JSONObject itemObj = (JSONObject) recordArray.get(i);
                        String elementName = itemObj.getString("elementName");
                        if (elementName.equals("Wx")) {
                        Loog.d(TAG, "==>Wx");
                        JSONArray wxtimeArray = itemObj.getJSONArray("time");
                        Loog.d(TAG, "Wx timeArray=" + wxtimeArray);
                            // The counter walks the day entries in step with the time array: entry
                            // intindex - 1 is the day at offset intindex. A time whose start
                            // matches that entry stores the first parameter's parameterValue as
                            // the icon code, then the counter moves to the next day.
                            int intindex = index;

                            for (int j = 0; j < wxtimeArray.length(); j++) {
                                if (intindex == futureWeekDays) {
                                    break;
                                }
                                String startTime = ((JSONObject) wxtimeArray.get(j)).getString("startTime");
                                if (startTime.equals(futureWeek_list.get(intindex - 1).time)) {
                                    futureWeek_list.get(intindex-1).setWx(((JSONObject) (((JSONObject) wxtimeArray.get(j)).getJSONArray("parameter")).get(0)).getString("parameterValue"));
                                    intindex++;
                                }
                            }
                        } else if (elementName.equals("PoP")) {
                            Loog.d(TAG, "==>PoP");
                            // The PoP pass does two jobs. The first two time entries give the
                            // pop_* window used by the hourly rows. Entries whose start equals
                            // today plus intindex days at 06:00:00 create the daily entries.
                            int intindex = index;
                            JSONArray PoPTimeArray = itemObj.getJSONArray("time");
                            Loog.d(TAG, "Pop timeArray=" + PoPTimeArray);
                            for (int j = 0; j < PoPTimeArray.length(); j++) {
                                if (intindex == futureWeekDays) {
                                    break;
                                }
                                String startTime = ((JSONObject) PoPTimeArray.get(j)).getString("startTime");
                                if (j == 0) {
                                    pop_time_before = startTime;
                                    pop_time_after = ((JSONObject) PoPTimeArray.get(j)).getString("endTime");
                                    // The stored value gets "%" appended, e.g. "30" gives "30%".
                                    // The first period's endTime becomes pop_time_after.
                                    if (!((JSONObject) PoPTimeArray.get(0)).getString("elementValue").equals("0")) {
                                        pop_value_before = ((JSONObject) PoPTimeArray.get(0)).getString("elementValue");
                                    } else {
                                        pop_value_before = "0";
                                    }
                                    pop_value_before = pop_value_before + "%";
                                    Loog.d(TAG, "pop_time_before=" + pop_time_before + ", pop_value_before=" + pop_value_before);
                                } else if (j==1) {
                                    if (!((JSONObject) PoPTimeArray.get(1)).getString("elementValue").equals("0")) {
                                        pop_value_after = ((JSONObject) PoPTimeArray.get(1)).getString("elementValue");
                                    } else {
                                        pop_value_after = "0";
                                    }
                                    pop_value_after = pop_value_after + "%";
                                    Loog.d(TAG, "pop_time_after=" + pop_time_after + ", pop_value_after=" + pop_value_after);
                                }


                                // Target start for day offset intindex: now plus intindex times
                                // 86,400,000 ms, formatted with the 06:00:00 pattern. For intindex
                                // 3 that is 259,200,000 ms, well within int range. A start string
                                // must match this text exactly, seconds included.
                                String start_time = dateFormat_6.format(new Date().getTime()+(intindex)*24*60*60*1000);
                                if (startTime.equals(start_time)){
                                    FutureWeatherInfo fw_info = new FutureWeatherInfo();
                                    fw_info.setTime(startTime);
                                    // An empty elementValue still gives "%" alone, so that day's
                                    // row shows just the sign.
                                    if (((JSONObject) PoPTimeArray.get(j)).getString("elementValue").length() > 0) {
                                        fw_info.setPop(((JSONObject) PoPTimeArray.get(j)).getString("elementValue") + "%");
                                    } else {
                                        fw_info.setPop("" + "%");
                                    }
                                    // Entries are added in ascending day order, so entry k is the
                                    // day at offset k + 1, which the other branches rely on.
                                    futureWeek_list.add(fw_info);
                                    intindex++;
                                }
                            }
                        } else if (elementName.equals("MaxT")) {
                            Loog.d(TAG, "==>MaxT");
                            JSONArray maxtTimeArray = itemObj.getJSONArray("time");
                            Loog.d(TAG, "MaxT timeArray=" + maxtTimeArray);
                            int intindex = index;
                            for (int j = 0; j < maxtTimeArray.length(); j++) {
                                if (intindex == futureWeekDays) {
                                    break;
                                }
                                String startTime = ((JSONObject) maxtTimeArray.get(j)).getString("startTime");
                                if (startTime.equals(futureWeek_list.get(intindex - 1).time)) {
                                    // MaxT appends "-", the max and the unit string to T, while
                                    // MinT replaces T with the min and the unit. With MinT "20",
                                    // MaxT "25" and unit U, the text is "20U-25U" only when MinT
                                    // is handled before MaxT.
                                    futureWeek_list.get(intindex - 1).setT(futureWeek_list.get(intindex - 1).T+"-"+((JSONObject) maxtTimeArray.get(j)).getString("elementValue")+activity.getString(R.string.temperature));
                                    intindex++;
                                }
                            }
                        } else if (elementName.equals("MinT")) {
                            Loog.d(TAG, "==>MinT");
                            JSONArray minTTimeArray = itemObj.getJSONArray("time");
                            Loog.d(TAG, "MinT timeArray=" + minTTimeArray);
                            int intindex = index;
                            for (int j = 0; j < minTTimeArray.length(); j++) {
                                if (intindex == futureWeekDays) {
                                    break;
                                }
                                String startTime = ((JSONObject) minTTimeArray.get(j)).getString("startTime");
                                if (startTime.equals(futureWeek_list.get(intindex - 1).time)) {
                                    futureWeek_list.get(intindex - 1).setT(((JSONObject) minTTimeArray.get(j)).getString("elementValue")+activity.getString(R.string.temperature));
                                    intindex++;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Short-range forecast for the same location. Besides the forecast tree, its top
                // level carries a Sunrise array whose first object gives both sunrise and sunset.
                String now_url = ApiManager.GetWeatherURL() + "?LocationName="+ _locationsName +"&Dataset=F-D0047-069";
                String now_response = WebUtility.getDataFromGatewayGet(now_url, headerlist);
                try {
                    JSONObject recordsObj = new JSONObject(now_response);
                    JSONArray sunriseArray = recordsObj.getJSONArray("Sunrise");
                    JSONObject sunriseObj = (JSONObject) sunriseArray.get(0);
                    sunrise = sunriseObj.getString("Sunrise");
                    // Keeps the first five characters, e.g. "05:32:10" becomes "05:32". A shorter
                    // string throws, and the catch skips the rest of this response.
                    sunrise = sunrise.substring(0, 5);

                    sunset = sunriseObj.getString("Sunset");
                    sunset = sunset.substring(0, 5);

                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // A single reference instant for all three elements below, so Wx, T and RH
                    // split past from future at the same moment.
                    long timestamp =new Date().getTime();

                    JSONObject jsonweatherObj = recordsObj.getJSONObject("Weather");
                    JSONObject jrecords = jsonweatherObj.getJSONObject("records");
                    JSONArray locationsArray = jrecords.getJSONArray("locations");
                    JSONObject locationsObj = (JSONObject) locationsArray.get(0);

                    JSONArray locationArray  = locationsObj.getJSONArray("location");
                    JSONObject locationObj = (JSONObject) locationArray.get(0);
                    JSONArray recordArray  = locationObj.getJSONArray("weatherElement");
                    for(int i = 0; i < recordArray.length(); i++) {
                        JSONObject itemObj = (JSONObject) recordArray.get(i);
                        String elementName = itemObj.getString("elementName");
                        if (elementName.equals("Wx")) {
                            Loog.d(TAG,"==>Wx");
                            JSONArray wxtimeArray =  itemObj.getJSONArray("time");
                            Loog.d(TAG,"Wx timeArray="+wxtimeArray);
                            // Finds the first Wx period that starts after now. If it is not the
                            // first entry, the period before it, which has already begun, is added
                            // first as entry 0. Because the check runs before each add, at most
                            // four entries are kept. E.g. with now between the starts of entries 2
                            // and 3, entries 2, 3, 4 and 5 are kept.
                            int futureIndex = 0;
                            for(int j = 0; j < wxtimeArray.length(); j++) {
                                if (futureIndex>3){
                                    break;
                                }
                                String startTime = ((JSONObject) wxtimeArray.get(j)).getString("startTime");
                                // An unparsable startTime throws ParseException, which ends the
                                // whole parse of this response.
                                if (sdf1.parse(startTime).getTime() > timestamp) {
                                    if (j>0 && futureIndex==0){
                                        FutureWeatherInfo fw_info = new FutureWeatherInfo();
                                        fw_info.setTime(((JSONObject) wxtimeArray.get(j-1)).getString("startTime"));
                                        fw_info.setWx(((JSONObject) (((JSONObject) wxtimeArray.get(j-1)).getJSONArray("parameter")).get(0)).getString("parameterValue"));
                                        futureTime_list.add(fw_info);
                                        weather_desc = ((JSONObject) wxtimeArray.get(j-1)).getString("elementValue");
                                        futureIndex++;
                                    }else {
                                        weather_desc = ((JSONObject) wxtimeArray.get(0)).getString("elementValue");
                                    }

                                    FutureWeatherInfo fw_info = new FutureWeatherInfo();
                                    fw_info.setTime(((JSONObject) wxtimeArray.get(j)).getString("startTime"));
                                    fw_info.setWx(((JSONObject) (((JSONObject) wxtimeArray.get(j)).getJSONArray("parameter")).get(0)).getString("parameterValue"));
                                    futureTime_list.add(fw_info);
                                    futureIndex++;
                                }
                            }
                        } else if (elementName.equals("T")) {
                            Loog.d(TAG,"==>T");
                            JSONArray ttimeArray =  itemObj.getJSONArray("time");
                            Loog.d(TAG,"T timeArray="+ttimeArray);
                            // T and RH read dataTime and apply the same rule. The point before the
                            // first future one fills entry 0, and later points fill entries 1
                            // upward by position, so their times must line up with Wx's. The Wx
                            // branch must also have run first; otherwise the get throws and the
                            // catch ends the parse.
                            int futureIndex = 0;
                            for(int j = 0; j < ttimeArray.length(); j++) {
                                if (futureIndex > 3) {
                                    break;
                                }
                                String dataTime = ((JSONObject) ttimeArray.get(j)).getString("dataTime");
                                if (sdf1.parse(dataTime).getTime() > timestamp) {
                                    if (j>0 && futureIndex==0){
                                        futureTime_list.get(futureIndex).setT(((JSONObject) ttimeArray.get(j-1)).getString("elementValue"));
                                        futureIndex++;
                                    }
                                    futureTime_list.get(futureIndex).setT(((JSONObject) ttimeArray.get(j)).getString("elementValue"));
                                    futureIndex++;
                                }
                            }
                        } else if (elementName.equals("RH")) {
                            Loog.d(TAG,"==>RH");
                            JSONArray rhtimeArray =  itemObj.getJSONArray("time");
                            Loog.d(TAG,"RH timeArray="+rhtimeArray);
                            int futureIndex = 0;
                            for(int j = 0; j < rhtimeArray.length(); j++) {
                                if (futureIndex > 3) {
                                    break;
                                }
                                String dataTime = ((JSONObject) rhtimeArray.get(j)).getString("dataTime");
                                if (sdf1.parse(dataTime).getTime() > timestamp) {
                                    if (j>0 && futureIndex==0){
                                        // Humidity gets "%" appended, e.g. "85" becomes "85%".
                                        futureTime_list.get(futureIndex).setRH(((JSONObject) rhtimeArray.get(j-1)).getString("elementValue")+"%");
                                        futureIndex++;
                                    }
                                    futureTime_list.get(futureIndex).setRH(((JSONObject) rhtimeArray.get(j)).getString("elementValue")+"%");
                                    futureIndex++;
                                }
                            }
                        }
                    }
                    Loog.d(TAG,"recordArray="+recordArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Posted through the activity captured before the thread started, so it runs once
                // after all three requests, whether or not their parses succeeded. The dialog is
                // dismissed before the attachment check, so it closes even when no rows are built.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.dismiss();
                        // A page the user has left has no rows to fill.
                        if (getActivity() == null) {
                            return;
                        }

                        // One row per day shows the weekday name from the entry's date, the rain
                        // chance, the min-max text that already carries the unit, and the daytime
                        // icon (status false).
                        for (int i=0; i<futureWeek_list.size(); ++i) {
                            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_weather_view, linear_time_weather, false);
                            TextView tv_weather_time = (TextView) itemView.findViewById(R.id.tv_weather_time);
                            tv_weather_time.setText(getDayOfWeek(futureWeek_list.get(i).time));
                            TextView tv_weather_humidity = (TextView) itemView.findViewById(R.id.tv_weather_humidity);
                            tv_weather_humidity.setText(futureWeek_list.get(i).Pop);
                            TextView tv_weather_temperature = (TextView) itemView.findViewById(R.id.tv_weather_temperature);
                            tv_weather_temperature.setText(futureWeek_list.get(i).T);
                            ImageView icon_weather = (ImageView) itemView.findViewById(R.id.icon_weather);
                            icon_weather.setImageResource(getWeatherIconResource(futureWeek_list.get(i).Wx, false));
                            linear_week_weather.addView(itemView);
                            mLoadingDialog.dismiss();
                        }

                        tv_pm25.setText(pm25);
                        tv_sunrise.setText(sunrise);
                        tv_sunset.setText(sunset);
                        tv_weather_now.setText(weather_desc);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Entry 0 fills the current-conditions views. Every later entry becomes a
                        // row in linear_time_weather labelled with its "HH:mm" start.
                        for (int j=0; j < futureTime_list.size(); ++j) {
                            String[] strarray = futureTime_list.get(j).time.split(" ");
                            // Splits a "yyyy-MM-dd HH:mm:ss" time on the space and keeps "HH:mm",
                            // e.g. a time part "18:00:00" gives "18:00".
                            String start_time = strarray[1].substring(0,5);

                            String am_pm = "AM";
                            try {
                                // Night rule: an hour above 17 or below 6, except 0, gives "PM".
                                // For example, 18 and 03 give PM, while 06, 12 and 00 give AM. A
                                // non-numeric hour is caught and leaves "AM".
                                if ((Integer.valueOf(start_time.substring(0, 2)) > 17||Integer.valueOf(start_time.substring(0, 2))<6) && Integer.valueOf(start_time.substring(0, 2)) != 0){
                                    am_pm = "PM";
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            if (j==0){
                                //tv_temperature_now
                                img_weather_now.setImageResource(getWeatherIconResource(futureTime_list.get(j).Wx,am_pm.equals("PM")));
                                // Hourly T holds only the number, so the unit is added here; the
                                // weekly T already has it.
                                tv_temperature_now.setText(futureTime_list.get(j).T+getActivity().getString(R.string.temperature));
                                tv_humidity.setText(futureTime_list.get(j).RH);
                                long timestamp =new Date().getTime();
                                try {
                                    // Before the first PoP period ends, the current rain chance is
                                    // that period's value; after it ends, it is the second
                                    // period's value. If pop_time_after does not parse, which
                                    // happens while it is still empty because PoP was never read,
                                    // the error is logged and the text is left unchanged.
                                    if (sdf.parse(pop_time_after).getTime()-timestamp > 0) {
                                        tv_humidity_high.setText(pop_value_before);
                                    }else {
                                        tv_humidity_high.setText(pop_value_after);
                                    }
                                }catch (ParseException e){
                                    e.printStackTrace();
                                }
                            }else {
                                View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_weather_view, linear_time_weather, false);
                                TextView tv_weather_time = (TextView) itemView.findViewById(R.id.tv_weather_time);
                                tv_weather_time.setText(start_time);
                                try {
                                    // The same split is applied to each slot: a slot starting
                                    // before pop_time_after takes pop_value_before, and any other
                                    // slot takes pop_value_after.
                                    if (sdf.parse(pop_time_after).getTime() - sdf.parse(futureTime_list.get(j).time).getTime()> 0 ) {
                                       futureTime_list.get(j).setPop(pop_value_before);
                                    }else {
                                        futureTime_list.get(j).setPop(pop_value_after);
                                    }
                                }catch (ParseException e){
                                    e.printStackTrace();
                                }
                                TextView tv_weather_humidity = (TextView) itemView.findViewById(R.id.tv_weather_humidity);
                                tv_weather_humidity.setText(futureTime_list.get(j).Pop);
                                TextView tv_weather_temperature = (TextView) itemView.findViewById(R.id.tv_weather_temperature);
                                tv_weather_temperature.setText(futureTime_list.get(j).T+getActivity().getString(R.string.temperature));
                                ImageView icon_weather = (ImageView) itemView.findViewById(R.id.icon_weather);
                                icon_weather.setImageResource(getWeatherIconResource(futureTime_list.get(j).Wx,am_pm.equals("PM")));
                                linear_time_weather.addView(itemView);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    // status: true selects the evening/night icon variant
    private int getWeatherIconResource(String code, boolean status) {
        int resId = 0;
        if(code.equals("01")) {
            if (status) {
                resId = R.drawable.ic_weather_dark_l_33_270;
            } else {
                resId = R.drawable.ic_weather_dark_l_01_270;
            }
        }else if (code.equals("02")||code.equals("05")){
            resId = R.drawable.ic_weather_dark_l_07_270;
        }else if (code.equals("03")||code.equals("06")) {
            resId = R.drawable.ic_weather_dark_l_08_270;
        }else if (code.equals("04")||code.equals("12")||code.equals("13")||code.equals("26")||code.equals("49")||code.equals("57")||code.equals("58")||code.equals("59")) {
            resId = R.drawable.ic_weather_dark_l_12_270;
        }else if(code.equals("07")){
            if (status){
                resId = R.drawable.ic_weather_dark_l_38_270;
            }else {
                resId = R.drawable.ic_weather_dark_l_04_270;
            }
        }else if(code.equals("08")){
            if (status){
                resId = R.drawable.ic_weather_dark_l_35_270;
            }else {
                resId = R.drawable.ic_weather_dark_l_03_270;
            }
        }else if(code.equals("17")||code.equals("18")||code.equals("31")||code.equals("36")){
            resId = R.drawable.ic_weather_dark_l_18_270;
        }else if(code.equals("24")||code.equals("29")||code.equals("34")){
            if (status){
                resId = R.drawable.ic_weather_dark_l_40_270;
            }else {
                resId = R.drawable.ic_weather_dark_l_13_270;
            }
        }else if(code.equals("43")||code.equals("46")){
            if (status){
                resId = R.drawable.ic_weather_dark_l_37_270;
            }else {
                resId = R.drawable.ic_weather_dark_l_05_270;
            }
        }else if(code.equals("44")){
            resId = R.drawable.ic_weather_dark_l_11_270;
        }else if(code.equals("45")){
            if (status){
                resId = R.drawable.ic_weather_dark_l_38_270;
            }else {
                resId = R.drawable.ic_weather_dark_l_06_270;
            }
        }else if(code.equals("60")){
            if (status){
                resId = R.drawable.ic_weather_dark_l_43_270;
            }else {
                resId = R.drawable.ic_weather_dark_l_29_270;
            }
        }else if(code.equals("61")){
            if (status){
                resId = R.drawable.ic_weather_dark_l_43_270;
            }else {
                resId = R.drawable.ic_weather_dark_l_22_270;
            }
        }else {
            resId = R.drawable.ic_weather_dark_l_01_270;
        }
        return resId;
    }

    /**
     * Calendar months are zero-based, so the parsed month is reduced by one. DAY_OF_WEEK runs from
     * 1 for Sunday to 7 for Saturday, hence the minus one into the Sunday-first array. It needs an
     * attached activity to read the strings.
     */
    private String getDayOfWeek(String time) {
        int[] datePieces = parseDate(time);
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePieces[0], datePieces[1] - 1, datePieces[2]);
        String daysOfWeek[] = {
                getActivity().getString(R.string.sunday),
                getActivity().getString(R.string.monday),
                getActivity().getString(R.string.tuesday),
                getActivity().getString(R.string.wednesday),
                getActivity().getString(R.string.thursday),
                getActivity().getString(R.string.friday),
                getActivity().getString(R.string.saturday)};
        return daysOfWeek[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Reads the date part before the first space, split on "-", into year, month and day in that
     * order, with the month still 1-based. A missing part throws ArrayIndexOutOfBoundsException
     * and a non-number throws NumberFormatException.
     */
    private int[] parseDate(String dateToday) {
        String[] split = dateToday.split(" ");
        String date = split[0];
        String[] split1 = date.split("-");
        int[] index = {Integer.parseInt(split1[0]), Integer.parseInt(split1[1]), Integer.parseInt(split1[2])};
        return index;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The cast throws unless the host is a RaceDrawerActivity. This marks this page's drawer
        // entry. A missing network only shows the error dialog; the load started in onCreateView
        // proceeds regardless.
        RaceDrawerActivity activity = (RaceDrawerActivity) getActivity();
        activity.updateActionBar(R.id.nav_race_weather, 0);

        if (!NetworkTool.checkNetwork(activity)) {
            RaceDrawerActivity.showNoNetworkErrorMsgDialog(activity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed with the page, as its load may still be running.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * One hourly slot or one day of forecast. Fields start empty, so anything not parsed shows as
     * blank text. T holds a bare number for slots and "min unit-max unit" for days, while Pop and
     * RH carry "%". Writes go through the setters and reads use the public fields directly.
     */
    class FutureWeatherInfo{
        public String T="";
        public String RH="";
        public String Pop="";
        public String Wx="";
        public String time="";

        public void setT(final String t) {
            T=t;
        }

        public void setRH(final String rh) {
            RH=rh;
        }

        public void setPop(final String pop) {
            Pop=pop;
        }

        public void setWx(final String wx) {
            Wx=wx;
        }

        public void setTime(final String tm) {
            time=tm;
        }

    }
}
