/*
 * Binds Patient entries to rows showing patient id, name, hb and mobile, and filters them by a
 * case-insensitive substring of the name. Every entry stays in items; visibleItems is the list the
 * view reads through getCount, getItem and getView. performFiltering builds the match list on a
 * worker thread. publishResults installs it and then calls notifyDataSetChanged, in that order, so
 * the redraw sees the new list.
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
import com.velrobex.android.truehb.model.Patient;

import java.util.ArrayList;

public class PatientAdapter extends ArrayAdapter<Patient> implements Filterable {
	private int layoutId;
    private Context context;
    private ArrayList<Patient> items;
    private ArrayList<Patient> visibleItems;
    PatientFilter filter;

    public PatientAdapter(Context context, int textViewResourceId, ArrayList<Patient> patients) {
        super(context, textViewResourceId, patients);
        this.layoutId = textViewResourceId;
        this.context = context;
        this.items = patients;
        // Shares the caller's list object, so the unfiltered list reflects changes to it once the
        // adapter is notified.
        this.visibleItems = items;
        getFilter();
    }

    @Override
    public int getCount() {
        // Counts the visible subset, so the view only asks getView for positions below this size.
        return visibleItems.size();
    }

    @Override
    public Patient getItem(int position) {
        return visibleItems.get(position);
    }
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new PatientFilter();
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

        // A recycled row is reused; a new one is inflated only when none is offered.
        if (convertView == null)
        {
            LayoutInflater li = LayoutInflater.from(context);
            v = li.inflate(layoutId, null);
        }
        
        Patient patient = getItem(position);

        if (patient != null)
        {
            TextView patientid = (TextView) v.findViewById(R.id.textpatientid);
            TextView textname = (TextView) v.findViewById(R.id.textname);
            TextView texthb = (TextView) v.findViewById(R.id.texthb);
            TextView textmobile = (TextView) v.findViewById(R.id.textmobile);

            if (patientid != null)
                patientid.setText(patient.getPatientId());
            if (textname != null)
                textname.setText(patient.getName());
            if (texthb != null)
                texthb.setText(patient.getHb());
            if (textmobile != null)
                textmobile.setText(patient.getMobile());
        }
        return v;
    }

    private class PatientFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence keyword) {
            FilterResults result = new FilterResults();
            // A null or empty keyword resets to items itself rather than a copy.
            if (keyword != null && keyword.length() > 0) {
                ArrayList<Patient> filteredItems = new ArrayList<Patient>();
                for(Patient patient : items) {
                    // Lowercasing both sides means "JO" matches "John" and "Major"; a Patient
                    // whose getName() is null would throw.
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
            visibleItems = (ArrayList<Patient>) results.values;
            // Tells the list to re-query getCount and getView against the swapped visibleItems.
            notifyDataSetChanged();
        }
    }
}
