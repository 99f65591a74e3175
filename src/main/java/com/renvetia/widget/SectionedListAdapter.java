/*
 * Flattens several adapters into one list, putting a header row before each section. addSection
 * appends to the header adapter and the section list together, so index i in both always refers to
 * the same section. indexPathForPosition converts a flat position into a section and a row, where
 * row 0 is the header and row n is item n-1 of that section's adapter. The other adapter methods
 * all go through that mapping and pass the work to either the header adapter or the section
 * adapter.
 */
package com.renvetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * An adapter class for making listviews with sections-headers
 */
public class SectionedListAdapter extends BaseAdapter {

    /**
     * Kept parallel to mSectionHeaderAdapter: section i's items come from entry i.
     */
    final ArrayList<Adapter> mSectionAdapters = new ArrayList<>();
    private final String TAG = SectionedListAdapter.class.getSimpleName();
    final ArrayAdapter<String> mSectionHeaderAdapter;

    public SectionedListAdapter(Context context, int sectionResourceId) {
        this.mSectionHeaderAdapter = new ArrayAdapter<String>(context,
                sectionResourceId);
    }

    /**
     * arrayId is the id of the TextView inside sectionResourceId that each header title is written
     * into.
     */
    public SectionedListAdapter(Context context, int sectionResourceId,
                                int arrayId) {
        this.mSectionHeaderAdapter = new ArrayAdapter<String>(context,
                sectionResourceId, arrayId);
    }

    /**
     * Add a section
     */
    public void addSection(String section, Adapter adapter) {
        this.mSectionHeaderAdapter.add(section);
        this.mSectionAdapters.add(adapter);
    }

    /**
     * Example: with sections of 2 and 3 items, section 0 covers positions 0 to 2 and section 1
     * covers 3 to 6. Position 4 minus 3 gives 1, which is less than 4, so the result is section 1,
     * row 1, its first item. A position past the end leaves row at -1.
     */
    public IndexPath indexPathForPosition(int position) {
        IndexPath indexPath = new IndexPath();
        indexPath.section = 0;
        indexPath.row = -1;
        for (Adapter adapter : mSectionAdapters) {
            int sectionCount = adapter.getCount() + 1;
            if (position < sectionCount) {
                indexPath.row = position;
                break;
            } else {
                position -= sectionCount;
                indexPath.section++;
            }
        }
        return indexPath;
    }

    @Override
    public Object getItem(int position) {
        IndexPath indexPath = indexPathForPosition(position);
        // Row 0 is the header, and the header adapter holds one title per section.
        if (indexPath.row == 0) {
            return this.mSectionHeaderAdapter.getItem(indexPath.section);
        }
        return mSectionAdapters.get(indexPath.section).getItem(indexPath.row - 1);

    }

    @Override
    public int getCount() {
        // Each section adds one header row, so the header count is added to the total of all
        // items.
        int total = mSectionHeaderAdapter.getCount();
        for (Adapter adapter : this.mSectionAdapters) {
            total += adapter.getCount();
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // One shared type for headers, plus every type of every section.
        int total = 1;
        for (Adapter adapter : this.mSectionAdapters) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {

        int count = getViewTypeCount();
        IndexPath indexPath = indexPathForPosition(position);
        if (indexPath.row == 0) {
            // Headers take the last type, above every section's range. For sections with 1 and 2
            // types the total is 4: section 0 uses 0, section 1 uses 1 and 2, and headers use 3.
            return count - 1;
        }
        // Each section's types follow those of the sections before it, so they never collide.
        int offset = 0;
        for (int i = 0; i < indexPath.section; i++) {
            offset += mSectionAdapters.get(i).getViewTypeCount();
        }
        return offset + mSectionAdapters.get(indexPath.section).getItemViewType(
                indexPath.row - 1);
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        IndexPath indexPath = indexPathForPosition(position);
        // Headers report as disabled, so the list does not treat them as clickable.
        return (indexPath.row != 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        IndexPath indexPath = indexPathForPosition(position);
        if (indexPath.row == 0) {
            // getItemViewType keeps header and item types apart, so the list passes a header
            // convertView only to the header adapter.
            return this.mSectionHeaderAdapter.getView(indexPath.section,
                    convertView, parent);
        }

        return mSectionAdapters.get(indexPath.section).getView(indexPath.row - 1, convertView, parent);

    }

    @Override
    public long getItemId(int position) {
        // The flat position serves as the id, so an item's id changes when rows are added above
        // it.
        return position;
    }

    /**
     * Indexing struct
     */
    public class IndexPath {
        public int section;
        public int row;

        public boolean isValid() {
            // False for a position past the end of the list, where row stays -1.
            return row >= 0 && section >= 0;
        }

        @Override
        public String toString() {
            return section + "." + row;
        }
    }

}
