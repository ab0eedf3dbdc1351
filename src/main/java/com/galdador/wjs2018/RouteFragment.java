/*
 * Shows route maps for three courses (42K, 14K, 7K) and four kinds of station, chosen through two
 * spinners. A selection in either spinner stores its label in route or station and calls
 * updateImageView. That method picks a drawable for the pair and then passes its bitmap, the popup
 * dialog and the dialog's views to MyImageView through initValue, followed by build_image. The
 * dialog is built in each onCreateView and closed only by its close label. A separate hint button
 * opens an AlertDialog with the route_map_hint text.
 */
package com.galdador.wjs2018;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdador.acermarathon.uiComp.MyImageView;

import java.util.ArrayList;

public class RouteFragment extends AFragment {
    public static String TAG = "RouteFragment";

    private ImageButton btnMapHint;
    private Spinner spinner_route, spinner_station;
    /**
     * Each onCreateView replaces them.
     */
    private ArrayAdapter<CharSequence> mAdapter_route;
    private ArrayAdapter<CharSequence> mAdapter_station;
    /**
     * The spinner lists the routes in this order, but updateImageView matches routes by text, so
     * any label other than 42K or 14K falls through to the 7K images.
     */
    private String[] route_list;
    /**
     * Labels come from string resources, so the station comparisons in updateImageView work on the
     * localised text rather than on fixed keys.
     */
    private ArrayList<String> station_list = new ArrayList<>();

    /**
     * route and station hold the labels that are currently selected; onCreateView presets both to
     * the first entries.
     */
    private String route = "";
    private String station = "";
    private MyImageView route_map;

    private ImageView route_dialog_img;
    private TextView route_dialog_tv;
    private TextView route_dialog_close;
    private Dialog mDialog;

    /**
     * Returning false leaves every touch unconsumed, so the view's own touch handling still runs.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            event.getAction();
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.race_route, container, false);
        spinner_route = (Spinner) view.findViewById(R.id.spinner_route);
        spinner_station = (Spinner) view.findViewById(R.id.spinner_station);
        route_map = (MyImageView) view.findViewById(R.id.route_map);
        btnMapHint = (ImageButton) view.findViewById(R.id.btnMapHint);

        // Route labels are fixed strings because updateImageView compares route against exactly
        // these values.
        route_list = new String[3];
        route_list[0] = "42K";
        route_list[1] = "14K";
        route_list[2] = "7K";

        // Order matters because updateImageView compares by index 0 to 2. Any other station, index
        // 3 here, gets the water image. The list is refilled each time the view is created.
        station_list.clear();
        station_list.add(getString(R.string.check_point));
        station_list.add(getString(R.string.toilet));
        station_list.add(getString(R.string.aid_station));
        station_list.add(getString(R.string.water));

        // The closed spinner uses the header layout and the open list uses the body layout; text1
        // must exist in the header layout.
        mAdapter_station = new ArrayAdapter<>(getActivity(), R.layout.drop_down_list_header, android.R.id.text1);
        mAdapter_station.setNotifyOnChange(true);
        mAdapter_station.setDropDownViewResource(R.layout.drop_down_list_body);
        mAdapter_station.addAll(station_list);
        // Both route and station are preset before the spinners report their first selection, so
        // whichever listener fires first finds a valid pair.
        station = station_list.get(0);

        spinner_station.setAdapter(mAdapter_station);
        spinner_station.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position,
                                       long id) {
                // Reads the label from the adapter by position, so station always equals an entry
                // of station_list.
                station = (String) mAdapter_station.getItem(position);
                updateImageView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mAdapter_route = new ArrayAdapter<>(getActivity(), R.layout.drop_down_list_header, android.R.id.text1);
        mAdapter_route.setNotifyOnChange(true);
        mAdapter_route.setDropDownViewResource(R.layout.drop_down_list_body);
        mAdapter_route.addAll(route_list);
        route = route_list[0];

        spinner_route.setAdapter(mAdapter_route);
        spinner_route.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                route = (String) mAdapter_route.getItem(position);
                updateImageView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnMapHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.route_map_hint)
                        .setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();

                // Cancelable so that the back key or a tap outside also closes the hint.
                dialog.setCancelable(true);
                dialog.show();
            }
        });

        // The dialog is created here so it exists before updateImageView hands it to MyImageView;
        // being not cancelable, it closes only through route_dialog_close.
        mDialog = new Dialog(getActivity());;
        // The window feature must be requested before setContentView, or Android throws.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.dialog_route);
        route_dialog_img = mDialog.findViewById(R.id.route_dialog_img);
        route_dialog_tv = mDialog.findViewById(R.id.route_dialog_tv);
        route_dialog_close = mDialog.findViewById(R.id.route_dialog_close);
        route_dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Picks the map for the current route and station, then hands it to MyImageView. For example,
     * route 14K with station equal to station_list.get(1) gives supplystation_toilet_14k. Every
     * drawable chosen here must be a bitmap, because the cast below fails for any other kind of
     * drawable.
     */
    private void updateImageView(){
        if(route.equals("42K")){
            if(station.equals(station_list.get(0))){//檢查哨
                route_map.setImageResource(R.drawable.supplystation_sensor_42k);
            }
            else if(station.equals(station_list.get(1))){//廁所
                route_map.setImageResource(R.drawable.supplystation_toilet_42k);
            }
            else if(station.equals(station_list.get(2))){//補給站
                route_map.setImageResource(R.drawable.supplystation_medical_42k);
            }
            else {
                route_map.setImageResource(R.drawable.supplystation_water_42k);
            }
        }
        else if(route.equals("14K")){
            if(station.equals(station_list.get(0))){//檢查哨
                route_map.setImageResource(R.drawable.supplystation_sensor_14k);
            }
            else if(station.equals(station_list.get(1))){//廁所
                route_map.setImageResource(R.drawable.supplystation_toilet_14k);
            }
            else if(station.equals(station_list.get(2))){//補給站
                route_map.setImageResource(R.drawable.supplystation_medical_14k);
            }
            else {
                route_map.setImageResource(R.drawable.supplystation_water_14k);
            }
        }
        else { //7K
            if(station.equals(station_list.get(0))){//檢查哨
                route_map.setImageResource(R.drawable.map_7);
            }
            else if(station.equals(station_list.get(1))){//廁所
                route_map.setImageResource(R.drawable.supplystation_toilet_7k);
            }
            else if(station.equals(station_list.get(2))){//補給站
                route_map.setImageResource(R.drawable.supplystation_medical_7k);
            }
            else {
                route_map.setImageResource(R.drawable.supplystation_water_7k);
            }
        }
        // initValue must run before build_image, because build_image works from the bitmap,
        // dialog, views and selection that are passed in here.
        route_map.initValue(((BitmapDrawable)route_map.getDrawable()).getBitmap(), mDialog, route_dialog_img, route_dialog_tv, station_list, route, station);
        route_map.build_image();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
