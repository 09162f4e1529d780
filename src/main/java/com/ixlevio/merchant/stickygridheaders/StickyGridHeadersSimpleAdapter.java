package com.ixlevio.merchant.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A simpler version of {@link StickyGridHeadersBaseAdapter}. This assumes the
 * section headers are to be based on the item at a certain position
 * 
 * @see StickyGridHeadersBaseAdapter
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
    /**
     * Returns a unique identifier for the header. In many cases this could be
     * the position of the first item with this header but it could be
     * anything. Items with the same header ID belong under the same header.
     * 
     * @param position the position to get the header ID for
     * @return the header ID for this position
     */
    public long getHeaderId(int position);
    
    /**
     * Returns a View similar to what {@link ListAdapter#getView(int, View, android.view.ViewGroup)}
     * does except for the header of the given section.
     *
     * @param position the position of the item to show the header for
     * @param convertView the old view to reuse, if possible. Note: You should
     *            check that this view is non-null and of an appropriate type
     *            before using. If it is not possible to convert this view to
     *            display the correct data, this method can create a new view.
     * @param parent the parent that this view will eventually be attached to
     * @return the View corresponding to the header
     */
    public View getHeaderView(int position, View convertView, ViewGroup parent);
}
