/*
 * Joins several child adapters into one list in which each section is a header row followed by
 * that section's rows. sections keeps the children in insertion order, while headers holds their
 * titles in the same order and renders the header rows. Every position lookup walks the sections
 * in that order, subtracting each section's size until the position falls inside one. A shared
 * observer on each child passes its changes on as a change of this adapter.
 */
package com.galdador.acermarathon.uiComp;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdador.acermarathon.db.EventInfo;
import com.galdador.wjs2018.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class SectionHeaderListAdapter extends BaseAdapter {

    /**
     * Insertion order is kept, which the position walks and the header index in getView depend on.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<>();
    public final ArrayAdapter<String> headers;
    public final static int TYPE_SECTION_HEADER = 0;

    /**
     * Registered on every added child, so a change in any section refreshes the whole list.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public SectionHeaderListAdapter(Context context) {
        headers = new ArrayAdapter<>(context, R.layout.section_header_list_header, R.id.list_item_title);
    }

    public void removeObserver() {
        for (Map.Entry<String, Adapter> entry : this.sections.entrySet()) {
            Adapter adapter = entry.getValue();
            try {
                adapter.unregisterDataSetObserver(mDataSetObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops sections without unregistering the observer, so removeObserver must run first for the
     * old children to stop notifying this adapter.
     */
    public void clearData() {
        headers.clear();
        sections.clear();
        notifyDataSetInvalidated();
    }

    public void addSection(String sectionHeader, Adapter adapter) {
        headers.add(sectionHeader);
        // A repeated header name replaces that section's adapter in place but adds a second title
        // to headers, so distinct names keep the two in step.
        sections.put(sectionHeader, adapter);
        adapter.registerDataSetObserver(mDataSetObserver);
    }

    @Override
    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            // A section spans its item count plus one header row. E.g. with sections of 2 and 3
            // items, getItem(4) subtracts 3 for the first section, leaving 1, and returns the
            // second section's item 0.
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return section;
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }
            // otherwise jump into next section
            position -= size;
        }
        // Positions past the last section return null.
        return null;
    }

    @Override
    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (Adapter adapter : this.sections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (Adapter adapter : this.sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Types are 0 for headers, then each section's own types shifted past those of earlier
        // sections. E.g. two sections with one type each give 1 and 2, and getViewTypeCount
        // returns 3.
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                return type + adapter.getItemViewType(position - 1);
            }

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Counts the sections passed, so a header row is rendered by headers at the same index.
        int sectionNumber = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return headers.getView(sectionNumber, null, parent);
            }
            if (position < size) {
                // Child views are built with a null convertView, so rows are never recycled. The
                // title of a followed EventInfo row is recolored.
                Object item = adapter.getItem(position - 1);
                if (item instanceof EventInfo) {
                    View v = adapter.getView(position - 1, null, parent);
                    TextView tv = v.findViewById(R.id.calendar_list_complex_title);
                    if (tv != null && ((EventInfo) item).isFollowed()) {
                        tv.setTextColor(Color.parseColor("#6cb213"));
                    }
                    return v;
                } else
                    return adapter.getView(position - 1, null, parent);
            }

            // otherwise jump into next section
            position -= size;
            sectionNumber++;
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when sections change.
        return position;
    }
}
