/*
 * Shows PatientRecord entries in rows of two text views, putting getName() into the date view and
 * getId() into the count view, and narrows them by a case-insensitive name match. items keeps
 * every record, while visibleItems is what getCount, getItem and getView read. The filter computes
 * matches in performFiltering, and publishResults swaps them in before notifyDataSetChanged
 * redraws the list.
 */
package com.velrobex.android.truehb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.velrobex.android.truehb.R;
import com.velrobex.android.truehb.model.PatientRecord;

import java.util.ArrayList;

public class DateCountAdapter extends ArrayAdapter<PatientRecord> implements Filterable {
	private int layoutId;
    private Context context;
    private ArrayList<PatientRecord> items;
    private ArrayList<PatientRecord> visibleItems;
    DateCountFilter filter;

    public DateCountAdapter(Context context, int textViewResourceId, ArrayList<PatientRecord> patients) {
        super(context, textViewResourceId, patients);
        this.layoutId = textViewResourceId;
        this.context = context;
        this.items = patients;
        // Same object as items until the first filter result arrives, so the full list is shown
        // without a copy.
        this.visibleItems = items;
        getFilter();
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public PatientRecord getItem(int position) {
        return visibleItems.get(position);
    }
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new DateCountFilter();
        }
        return filter;
    }

    @Override
    public long getItemId(int position) {
        // Position in the current visible list, not a stable record id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (convertView == null)
        {
            LayoutInflater li = LayoutInflater.from(context);
            v = li.inflate(layoutId, null);
        }
        
        PatientRecord patient = getItem(position);

        if (patient != null)
        {
            TextView textdate = (TextView) v.findViewById(R.id.textdate);
            TextView textcount = (TextView) v.findViewById(R.id.textcount);
            
            if (textdate != null)
                textdate.setText(patient.getName());
            if (textcount != null)
                textcount.setText(""+patient.getId());
        }
        return v;
    }

    private class DateCountFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence keyword) {
            FilterResults result = new FilterResults();
            // A null or empty keyword shows every record again by returning items itself.
            if (keyword != null && keyword.length() > 0) {
                ArrayList<PatientRecord> filteredItems = new ArrayList<PatientRecord>();
                for(PatientRecord patient : items) {
                    // Matching lowercases both strings, so "ra" matches "Ravi" and "Sara" but not
                    // "Kim"; a record with a null name throws here.
                    if(patient.getName().toLowerCase().contains(keyword.toString().toLowerCase())) {
                        filteredItems.add(patient);
                    }
                }
                result.count = filteredItems.size();
                result.values = filteredItems;
            } else {
                result.count = items.size();
                result.values = items;
            }
            return result;
        }

        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the UI thread, so the list swap and the notification happen
            // on the thread that reads the adapter.
            visibleItems = (ArrayList<PatientRecord>) results.values;
            notifyDataSetChanged();
        }
    }
}
