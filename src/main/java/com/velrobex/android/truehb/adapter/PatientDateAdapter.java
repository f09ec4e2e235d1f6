/*
 * Binds Patient entries to rows of four text views (id, name, hb, and a date view filled from
 * getMobile()) and filters them by a case-insensitive substring of the name. items holds all
 * entries. visibleItems, read by getCount, getItem and getView, starts as the same list and is
 * replaced by each filter result. The filter computes matches on a worker thread, and
 * publishResults installs them on the UI thread before notifyDataSetChanged.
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

public class PatientDateAdapter extends ArrayAdapter<Patient> implements Filterable {
	private int layoutId;
    private Context context;
    private ArrayList<Patient> items;
    private ArrayList<Patient> visibleItems;
    PatientDateFilter filter;

    public PatientDateAdapter(Context context, int textViewResourceId, ArrayList<Patient> patients) {
        super(context, textViewResourceId, patients);
        this.layoutId = textViewResourceId;
        this.context = context;
        this.items = patients;
        // No copy is made; until filtering, visibleItems and items are one list.
        this.visibleItems = items;
        // Ensures the filter field is set right after construction.
        getFilter();
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Patient getItem(int position) {
        // Reads the filtered list, so positions from the list view line up with what getCount
        // reported.
        return visibleItems.get(position);
    }
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new PatientDateFilter();
        }
        return filter;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the visible position, so it is not stable across filter changes.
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
        
        Patient patient = getItem(position);

        if (patient != null)
        {
            TextView patientid = (TextView) v.findViewById(R.id.textpatientid);
            TextView textname = (TextView) v.findViewById(R.id.textname);
            TextView texthb = (TextView) v.findViewById(R.id.texthb);
            TextView textdate = (TextView) v.findViewById(R.id.textdate);

            if (patientid != null)
                patientid.setText(patient.getPatientId());
            if (textname != null)
                textname.setText(patient.getName());
            if (texthb != null)
                texthb.setText(patient.getHb());
            if (textdate != null)
                textdate.setText(patient.getMobile());
        }
        return v;
    }

    private class PatientDateFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence keyword) {
            FilterResults result = new FilterResults();
            // A null or empty keyword puts the whole of items back in view.
            if (keyword != null && keyword.length() > 0) {
                ArrayList<Patient> filteredItems = new ArrayList<Patient>();
                for(Patient patient : items) {
                    // Case-insensitive match: keyword "li" finds "Lina" and "Ali", so result.count
                    // is 2; a null name throws.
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
            // The cast is unchecked, but both branches store an ArrayList of Patient.
            visibleItems = (ArrayList<Patient>) results.values;
            notifyDataSetChanged();
        }
    }
}
