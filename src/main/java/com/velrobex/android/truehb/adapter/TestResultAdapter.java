/*
 * Feeds a list with TestRecord entries, each row showing test id, name, hb result, date, mobile
 * and remark. items keeps every record, while visibleItems, which getCount, getItem and getView
 * read, holds the subset the last filter published. A name keyword is matched case-insensitively
 * in performFiltering, and publishResults swaps the matches in and calls notifyDataSetChanged.
 * Because rows are recycled, each getView call rewrites the background and every text view the
 * layout provides.
 */
package com.velrobex.android.truehb.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.velrobex.android.truehb.R;
import com.velrobex.android.truehb.model.TestRecord;

import java.util.ArrayList;

/**
 * Lists TestRecord rows, colours them by getCallDoneStatus(), and narrows them by name through its
 * own filter.
 */
public class TestResultAdapter extends ArrayAdapter<TestRecord> implements Filterable {
	/**
	 * Row layout passed to inflate for every new row.
	 */
	private int layoutId;
    private Context context;
    private ArrayList<TestRecord> items;
    /**
     * Same list as items until a filter result replaces it.
     */
    private ArrayList<TestRecord> visibleItems;
    TestResultFilter filter;

    public TestResultAdapter(Context context, int textViewResourceId, ArrayList<TestRecord> patients) {
        super(context, textViewResourceId, patients);
        this.layoutId = textViewResourceId;
        this.context = context;
        this.items = patients;
        // No copy is made, so the adapter first shows the caller's list itself.
        this.visibleItems = items;
        // Creates the one filter instance the adapter hands out.
        getFilter();
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public TestRecord getItem(int position) {
        // Position counts within visibleItems, so after filtering it selects among matches only.
        return visibleItems.get(position);
    }
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new TestResultFilter();
        }
        return filter;
    }

    @Override
    public long getItemId(int position) {
        // The visible position doubles as the id, so ids change after filtering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A new row is inflated only if the list offers no recycled one.
        if (convertView == null)
        {
            LayoutInflater li = LayoutInflater.from(context);
            v = li.inflate(layoutId, null);
        }
        
        TestRecord testrecord = getItem(position);

        if (testrecord != null)
        {
            TextView texttestid = (TextView) v.findViewById(R.id.texttestid);
            TextView texttestname = (TextView) v.findViewById(R.id.texttestname);
            TextView texthbresult = (TextView) v.findViewById(R.id.texthbresult);
            TextView textdate = (TextView) v.findViewById(R.id.textdate);
            TextView textmobile = (TextView) v.findViewById(R.id.textmobile);
            TextView textremark = (TextView) v.findViewById(R.id.textremark);
            // Both branches set a colour because a reused row may carry the previous row's colour.
            // Only the exact string "YES" gives cyan; anything else gives white.
            // getCallDoneStatus() must not be null.
            if(testrecord.getCallDoneStatus().equals("YES"))
            {
            	v.setBackgroundColor(Color.CYAN);
            }
            else
            {
            	v.setBackgroundColor(Color.WHITE);
            }
            // Texts are written after the colour; each view may be missing from the layout, so
            // each is checked.
            if (texttestid != null)
                texttestid.setText(testrecord.getTestId());
            if (texttestname != null)
                texttestname.setText(testrecord.getName());
            if (texthbresult != null)
                texthbresult.setText(testrecord.getHb());
            if (textdate != null)
                textdate.setText(testrecord.getDate());
            if (textmobile != null)
                textmobile.setText(testrecord.getMobile());
            if (textremark != null)
                textremark.setText(testrecord.getRemark());
        }
        return v;
    }

    private class TestResultFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence keyword) {
            FilterResults result = new FilterResults();
            // A null or empty keyword gives back items itself, undoing any earlier filter.
            if (keyword != null && keyword.length() > 0) {
                ArrayList<TestRecord> filteredItems = new ArrayList<TestRecord>();
                for(TestRecord patient : items) {
                    // Once lowercased, "ra" matches "Ravi" and "Tara", so the count is 2; a null
                    // name throws.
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
            // The unchecked cast holds since both branches store an ArrayList of TestRecord.
            visibleItems = (ArrayList<TestRecord>) results.values;
            notifyDataSetChanged();
        }
    }
}
