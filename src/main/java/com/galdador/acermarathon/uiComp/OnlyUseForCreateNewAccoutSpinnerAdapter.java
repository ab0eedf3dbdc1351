/*
 * Array adapter for a spinner that keeps the base class's closed view but builds its own drop-down
 * rows. Each row is inflated from the drop-down layout given to the constructor, or reused, and
 * its textView1 gets the string at that position in one fixed color.
 */
package com.galdador.acermarathon.uiComp;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdador.wjs2018.R;

public class OnlyUseForCreateNewAccoutSpinnerAdapter extends ArrayAdapter<String> {
    private Activity context;
    String[] data;
    private int mDropDownResource;
    /**
     * Stored but never read.
     */
    private int mDropDownShadowResource;

    public OnlyUseForCreateNewAccoutSpinnerAdapter(Activity context, int resource,
                                                   String[] objects, int dropDownResource, int dropDownShadowResource) {
        super(context, resource, objects);
        this.context = context;
        // The same array handed to the base class, kept so getDropDownView can index the strings
        // directly.
        data = objects;
        mDropDownResource = dropDownResource;
        mDropDownShadowResource = dropDownShadowResource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflated only when no recycled row is passed in; a reused row keeps its view and
            // just gets its text and color set again below.
            convertView = inflater.inflate(mDropDownResource, parent, false);
        }

        String item = data[position];


        if (item != null) { // Parse the data from each object and set it.
            TextView myTextView = convertView.findViewById(R.id.textView1);
            if (myTextView != null) {
                myTextView.setText(item);
            }
            myTextView.setTextColor(Color.parseColor("#262626"));
        }
        return convertView;
    }
}
