package com.ixlevio.merchant.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter that supplies section headers in addition to its items.
 * 
 * @see StickyGridHeadersSimpleAdapter
 */
public interface StickyGridHeadersBaseAdapter extends ListAdapter {
    /**
     * Returns a View similar to what {@link ListAdapter#getView(int, View, android.view.ViewGroup)}
     * does except for the header of the given section.
     *
     * @param position the header section to return the View for
     * @param convertView the old view to reuse, if possible. Note: You should
     *            check that this view is non-null and of an appropriate type
     *            before using. If it is not possible to convert this view to
     *            display the correct data, this method can create a new view.
     * @param parent the parent that this view will eventually be attached to
     * @return the View corresponding to the header
     */
    public View getHeaderView(int position, View convertView, ViewGroup parent);
    
    /**
     * Returns the number of headers this adapter should display.
     * @return the number of headers needed.
     */
    public int getNumHeaders();

    /**
     * Returns the number of items under the header at the given index.
     */
    public int getCountForHeader(int index);
}
