/*
 * Fills a list with Credential entries, writing each one's name, user id and password into an
 * inflated row, and narrows the list by a case-insensitive match on the name. items holds every
 * entry, while visibleItems holds what getCount, getItem and getView read. The filter builds the
 * subset off the UI thread in performFiltering. publishResults then swaps the subset into
 * visibleItems and calls notifyDataSetChanged so the list redraws.
 */
package com.velrobex.android.truehb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.velrobex.android.truehb.R;
import com.velrobex.android.truehb.model.Credential;

import java.util.ArrayList;

public class CredentialAdapter extends ArrayAdapter<Credential> {
	private int layoutId;
    private Context context;
    private ArrayList<Credential> items;
    private ArrayList<Credential> visibleItems;
    CredentialFilter filter;

    public CredentialAdapter(Context context, int textViewResourceId, ArrayList<Credential> credentials) {
        super(context, textViewResourceId, credentials);
        this.layoutId = textViewResourceId;
        this.context = context;
        this.items = credentials;
        // Aliased, not copied, so before any filtering the adapter reads the caller's list
        // directly.
        this.visibleItems = items;
        // Creates the single cached filter up front; the return value is not needed here.
        getFilter();
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Credential getItem(int position) {
        return visibleItems.get(position);
    }
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CredentialFilter();
        }
        return filter;
    }

    @Override
    public long getItemId(int position) {
        // Ids are visible positions, so an entry's id changes when filtering moves it.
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
        
        Credential credential = getItem(position);

        if (credential != null)
        {
            TextView name = (TextView) v.findViewById(R.id.txtname);
            TextView userId = (TextView) v.findViewById(R.id.txtuserid);
            TextView pass = (TextView) v.findViewById(R.id.txtpass);

            if (name != null)
                name.setText(""+credential.getName());
            if (userId != null)
                userId.setText(""+credential.getUserId());
            if (pass != null)
                pass.setText(""+credential.getPassword());
        }
        return v;
    }

    private class CredentialFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence keyword) {
            FilterResults result = new FilterResults();
            // Null or empty input hands back items itself, so visibleItems becomes the full list
            // again.
            if (keyword != null && keyword.length() > 0) {
                ArrayList<Credential> filteredItems = new ArrayList<Credential>();
                for(Credential credential : items) {
                    // Both sides are lowercased, so keyword "AN" matches "Anita" and "Dan", giving
                    // count 2; getName() must not be null.
                    if(credential.getName().toLowerCase().contains(keyword.toString().toLowerCase())) {
                        filteredItems.add(credential);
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
            // Runs on the UI thread; both branches above store an ArrayList of Credential, so the
            // cast holds.
            visibleItems = (ArrayList<Credential>) results.values;
            notifyDataSetChanged();
        }
    }
}
