/*
 * Shows PatientRecord entries in rows of id, name and hb result, and filters them by a
 * case-insensitive substring of the name. items keeps the full list and visibleItems the part on
 * screen; getCount, getItem and getView read only visibleItems. performFiltering builds a fresh
 * list of matches. publishResults then assigns it to visibleItems and calls notifyDataSetChanged
 * so the list redraws from it.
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

public class TestHbAdapter extends ArrayAdapter<PatientRecord> implements Filterable {
	private int layoutId;
    private Context context;
    private ArrayList<PatientRecord> items;
    private ArrayList<PatientRecord> visibleItems;
    TestHbFilter filter;

    public TestHbAdapter(Context context, int textViewResourceId, ArrayList<PatientRecord> patients) {
        super(context, textViewResourceId, patients);
        this.layoutId = textViewResourceId;
        this.context = context;
        this.items = patients;
        // Aliased to items, so the initial display is the caller's list itself.
        this.visibleItems = items;
        // Builds the filter now; getFilter returns this instance from then on.
        getFilter();
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public PatientRecord getItem(int position) {
        // With a filter applied, position indexes the matches only: after "om", position 0 is the
        // first name containing "om".
        return visibleItems.get(position);
    }
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new TestHbFilter();
        }
        return filter;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Only a missing convertView causes a new inflation.
        if (convertView == null)
        {
            LayoutInflater li = LayoutInflater.from(context);
            v = li.inflate(layoutId, null);
        }
        
        PatientRecord patient = getItem(position);

        if (patient != null)
        {
            TextView texttestid = (TextView) v.findViewById(R.id.texttestid);
            TextView texttestname = (TextView) v.findViewById(R.id.texttestname);
            TextView texthbresult = (TextView) v.findViewById(R.id.texthbresult);
            
            if (texttestid != null)
                texttestid.setText(""+patient.getId());
            if (texttestname != null)
                texttestname.setText(patient.getName());
            if (texthbresult != null)
                texthbresult.setText(patient.getHb());
        }
        return v;
    }

    private class TestHbFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence keyword) {
            FilterResults result = new FilterResults();
            // Null or empty input returns items itself, restoring the full list.
            if (keyword != null && keyword.length() > 0) {
                ArrayList<PatientRecord> filteredItems = new ArrayList<PatientRecord>();
                for(PatientRecord patient : items) {
                    // Lowercasing both sides lets "HA" match "Hari" and "Shahid"; a null name
                    // would throw.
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
            // The cast holds because both filtering branches store an ArrayList of PatientRecord.
            visibleItems = (ArrayList<PatientRecord>) results.values;
            notifyDataSetChanged();
        }
    }
}
