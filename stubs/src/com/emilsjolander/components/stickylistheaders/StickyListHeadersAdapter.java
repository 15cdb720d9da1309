/*
 * Stand-in for StickyListHeaders' StickyListHeadersAdapter (com.emilsjolander.components.stickylistheaders),
 * a UI library that the registry does not serve. It is a stand-in, not the library: a list adapter
 * whose items fall into groups, each shown under a header.
 */
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {
    /** The header shown above the group of the item at the position. */
    View getHeaderView(int position, View convertView, ViewGroup parent);

    /** Items next to each other with the same header id share one header. */
    long getHeaderId(int position);
}
