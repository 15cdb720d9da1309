/*
 * Stand-in for StickyListHeaders' StickyListHeadersListView (com.emilsjolander.components.stickylistheaders),
 * a UI library that the registry does not serve. It is a stand-in, not the library: a small working
 * replacement. Given a StickyListHeadersAdapter, the list shows a header row above the first item
 * of each group (where the header id changes); the headers scroll with the list instead of sticking
 * to its top. Item positions given to the item click listener are the adapter's own.
 */
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class StickyListHeadersListView extends ListView {
    private HeaderRowsAdapter headerRows;

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        headerRows = adapter instanceof StickyListHeadersAdapter
                ? new HeaderRowsAdapter((StickyListHeadersAdapter) adapter) : null;
        super.setAdapter(headerRows != null ? headerRows : adapter);
    }

    /** The listener gets the adapter's item positions; clicks on header rows are not passed on. */
    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int itemPosition = toItemPosition(position);
                if (itemPosition >= 0) {
                    listener.onItemClick(parent, view, itemPosition, id);
                }
            }
        });
    }

    /** Maps a row of the list to the adapter's item position, or -1 for a header row. */
    private int toItemPosition(int position) {
        int headerViews = getHeaderViewsCount();
        int row = position - headerViews;
        if (headerRows == null || row < 0 || row >= headerRows.getCount()) {
            return position;
        }
        int item = headerRows.itemAt(row);
        return item < 0 ? -1 : item + headerViews;
    }

    /** Shows the wrapped adapter's items with a header row before the first item of each group. */
    private static final class HeaderRowsAdapter extends BaseAdapter {
        private final StickyListHeadersAdapter adapter;
        /** Per row: the item position, or -(position + 1) for the header row before that item. */
        private int[] rows;
        private int observers;
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                rows = null;
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                rows = null;
                notifyDataSetInvalidated();
            }
        };

        HeaderRowsAdapter(StickyListHeadersAdapter adapter) {
            this.adapter = adapter;
        }

        private int[] rows() {
            if (rows == null) {
                List<Integer> list = new ArrayList<Integer>();
                for (int i = 0, count = adapter.getCount(); i < count; i++) {
                    if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) {
                        list.add(-(i + 1));
                    }
                    list.add(i);
                }
                rows = new int[list.size()];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = list.get(i);
                }
            }
            return rows;
        }

        /** The item position shown at the row, or -1 when the row is a header. */
        int itemAt(int row) {
            int value = rows()[row];
            return value < 0 ? -1 : value;
        }

        private static int positionOf(int value) {
            return value < 0 ? -value - 1 : value;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver o) {
            super.registerDataSetObserver(o);
            if (observers++ == 0) {
                adapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver o) {
            super.unregisterDataSetObserver(o);
            if (--observers == 0) {
                adapter.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public int getCount() {
            return rows().length;
        }

        @Override
        public Object getItem(int row) {
            int value = rows()[row];
            return value < 0 ? null : adapter.getItem(value);
        }

        @Override
        public long getItemId(int row) {
            int value = rows()[row];
            return value < 0 ? adapter.getHeaderId(positionOf(value)) : adapter.getItemId(value);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int row) {
            int value = rows()[row];
            return value < 0 ? adapter.getViewTypeCount() : adapter.getItemViewType(value);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int row) {
            int value = rows()[row];
            return value >= 0 && adapter.isEnabled(value);
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            int value = rows()[row];
            return value < 0 ? adapter.getHeaderView(positionOf(value), convertView, parent)
                    : adapter.getView(value, convertView, parent);
        }
    }
}
