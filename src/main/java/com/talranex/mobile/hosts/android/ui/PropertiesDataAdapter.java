/*
 * Backs a sticky-header list of properties grouped by bedroom count, with a tick mark on each row.
 * setProperties stores the list and counts the rows for each bedroom count, and the header
 * captions use those counts. tickedIds holds the ticked state, where null means all are ticked.
 * When a cap is set, tickOrder maps each ticked server ID to a slot from 0 to maxSelection-1, and
 * the slot picks the row's peg and text colour. Clicking a row toggles it, gives a new tick the
 * lowest free slot, notifies the listener and redraws. In single mode a click only reports the
 * property and its slot.
 */
package com.talranex.mobile.hosts.android.ui;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.ExtNetworkImageView;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public final class PropertiesDataAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    public List<Property> properties;
    /**
     * Maps a bedroom count to the number of properties with that count. It is rebuilt on every
     * setProperties call and read by the header captions.
     */
    private SparseIntArray bedroomCounts = new SparseIntArray(3);

    private LayoutInflater inflater;

    /**
     * The cap on ticked properties, which is also the number of order slots. Zero, left by the
     * first constructor, means no cap and no peg ordering.
     */
    public int maxSelection;
    /**
     * Maps a server ID to its slot index. It is null unless the second constructor built it.
     * Clicks always take the lowest unused slot, so two IDs never share a slot through clicking.
     */
    private HashMap<Long, Integer> tickOrder;
    /**
     * Holds the server IDs of ticked properties. If set to {@code null}, that means every
     * property is ticked.
     */
    public LinkedHashSet<Long> tickedIds = null;
    /**
     * Peg colours
     */
    private int[] pegDrawables = {
            R.drawable.selector_peg_blue,
            R.drawable.selector_peg_red,
            R.drawable.selector_peg_orange,
            R.drawable.selector_peg_green,
    };
    /**
     * Text colours for slots 0 to 3, index for index with pegDrawables.
     */
    private int[] pegColors = {
            R.color.prop0_book_solid,
            R.color.prop1_book_solid,
            R.color.prop2_book_solid,
            R.color.prop3_book_solid,
    };
    /**
     * Taken from the first inflated row, so a recycled row that was coloured can be reset to this
     * colour when it shows an unticked property.
     */
    private int defaultTextColor;

    public PropertyTickListener listener = null;

    private Context context;
    private ImageLoader imageLoader;

    /**
     * In single mode the tick marks are hidden, and clicks are reported without changing the
     * selection.
     */
    private boolean singleMode = false;

    public PropertiesDataAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        imageLoader = new ImageLoader(ApiClient.getRequestQueue(this.context), AppUtils.getBitmapCache());
        setProperties(null);
    }

    /**
     * The byte parameter only selects this overload. This constructor turns on four ordered slots
     * with peg colours.
     */
    public PropertiesDataAdapter(Context context, byte dummy) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        imageLoader = new ImageLoader(ApiClient.getRequestQueue(this.context), AppUtils.getBitmapCache());
        setProperties(null);

        maxSelection = 4;
        tickOrder = new HashMap<Long, Integer>(maxSelection);
    }

    /**
     * Bedroom counts 2, 2 and 3 give the tallies {2:2, 3:1}. A null list gives zero rows and empty
     * tallies.
     */
    public synchronized void setProperties(List<Property> props) {
        properties = props;
        if (properties != null) {
            bedroomCounts.clear();
            for (Property property : properties) {
                int bedrooms = property.getNumberOfProperBedrooms();
                // SparseIntArray.get returns 0 for a missing key, so the first property with a
                // given count stores 1.
                int numProperties = bedroomCounts.get(bedrooms);
                bedroomCounts.put(property.getNumberOfProperBedrooms(), numProperties + 1);
            }
        } else {
            bedroomCounts.clear();
        }

        notifyDataSetChanged();
    }

    public void setSingleMode(boolean singleMode) {
        this.singleMode = singleMode;
        notifyDataSetChanged();
    }

    /**
     * Null marks every property as ticked. Otherwise the given IDs replace the set, and with a cap
     * the first maxSelection IDs get slots in list order. For example, cap 4 and IDs [7,9,3,5,8]
     * give 7→0, 9→1, 3→2 and 5→3, while 8 stays ticked without a slot.
     */
    public void setTickedIds(List<Long> ticked) {
        if (ticked == null) {
            tickedIds = null;
            notifyDataSetChanged();
        } else {
            if (tickedIds == null) {
                tickedIds = new LinkedHashSet<Long>(10);
            }

            tickedIds.clear();
            for (Long id : ticked) {
                tickedIds.add(id);
            }

            if (maxSelection > 0) {
                List<Long> tickedTrim = ticked;
                if (ticked.size() > maxSelection) {
                    tickedTrim = ticked.subList(0, maxSelection);
                }
                int order = 0;
                tickOrder.clear();
                for (Long id : tickedTrim) {
                    tickOrder.put(id, order++);
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Empties the set instead of setting it to null, because null would mean all are ticked. The
     * listener then receives the now empty list.
     */
    public void clearSelection() {
        if (tickedIds == null) {
            tickedIds = new LinkedHashSet<Long>(10);
        } else {
            tickedIds.clear();
        }

        if (tickOrder != null) {
            tickOrder.clear();
        }

        notifyDataSetChanged();
        if (listener != null) {
            listener.onTickedPropertiesUpdated(getTickedProperties());
        }
    }

    /**
     * Returns ticked properties in list order, not slot order. The properties list must be
     * non-null.
     */
    public List<Property> getTickedProperties() {
        List<Property> ticked = new ArrayList<Property>(properties.size());
        if (tickedIds == null) {
            for (Property p : properties) {
                ticked.add(p);
            }
        } else {
            for (Property p : properties) {
                if (tickedIds.contains(p.getServerId())) {
                    ticked.add(p);
                }
            }
        }

        return ticked;
    }

    /**
     * Index i of the result holds the property in slot i, or null when that slot is free, and the
     * list always has maxSelection entries. When tickedIds is null or empty, the result is an
     * empty list.
     */
    public List<Property> getOrderedTickedProperties() {
        List<Property> ticked = new ArrayList<Property>(maxSelection);

        if (tickedIds != null && tickedIds.size() != 0) {
            for (int i = 0; i < maxSelection; i++) {
                ticked.add(null);
            }

            for (Property p : properties) {
                if (tickedIds.contains(p.getServerId()) && tickOrder.containsKey(p.getServerId())) {
                    int i = tickOrder.get(p.getServerId());
                    // Inserting at i and then removing the placeholder pushed to i+1 replaces the
                    // entry in place, so the list keeps its size.
                    ticked.add(i, p);
                    ticked.remove(i + 1);
                }
            }
        }

        return ticked;
    }

    public int getTickedCount() {
        int count = 0;

        // A null set counts every property. Otherwise only IDs found in the current list are
        // counted, so IDs with no matching property are ignored.
        if (tickedIds == null && properties != null) {
            count = properties.size();
        } else if (properties != null) {
            for (Property p : properties) {
                if (tickedIds.contains(p.getServerId())) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Finds the first filled slot. If all maxSelection slots are empty, pos reaches maxSelection
     * and becomes -1. With cap 4 and the sole tick in slot 2, the result is 2.
     */
    public int getSoleTickedPosition() {
        if (getTickedCount() == 1) {
            int pos = 0;

            for (Property p : getOrderedTickedProperties()) {
                if (p != null) {
                    break;
                }

                ++pos;
            }

            if (pos >= maxSelection) {
                pos = -1;
            }

            return pos;
        }

        return -1;
    }

    public Property getSoleTickedProperty() {
        Property found = null;
        if (getTickedCount() == 1) {
            for (Property p : getOrderedTickedProperties()) {
                if (p != null) {
                    found = p;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Returns 0 when the ticked count is not one or when no slot holds the ticked property.
     */
    public long getSoleTickedId() {
        long found = 0;
        if (getTickedCount() == 1) {
            for (Property p : getOrderedTickedProperties()) {
                if (p != null) {
                    found = p.getServerId();
                    break;
                }
            }
        }

        return found;
    }

    @Override
    public int getCount() {
        return properties != null ? properties.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getPropertyAt(position);
    }

    private Property getPropertyAt(int position) {
        return properties.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs follow row order rather than the property.
        return position;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with the same bedroom count share a header id, which groups them under one sticky
        // header.
        return getPropertyAt(position).getNumberOfProperBedrooms();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Property property = getPropertyAt(position);

        ItemHolder h;
        // Setup the view holder
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.layout_property_in_filter, parent, false);
            h = new ItemHolder();
            h.image = (ExtNetworkImageView) convertView.findViewById(R.id.prop_image);
            h.image.setDefaultImageResId(R.drawable.question_mark);
            h.image.setResourceScaleType(ImageView.ScaleType.CENTER_INSIDE);
            h.name = (TextView) convertView.findViewById(R.id.prop_name);
            h.tickMark = (ImageView) convertView.findViewById(R.id.tick_mark);
            defaultTextColor = h.name.getTextColors().getDefaultColor();

            convertView.setTag(h);
            TypefaceUtils.applyFonts(inflater.getContext(), convertView);
        } else {
            h = (ItemHolder) convertView.getTag();
        }

        h.name.setText(property.getName());

        if (!singleMode) {
            h.tickMark.setVisibility(View.VISIBLE);
            // A null set draws every row as ticked.
            if (tickedIds == null || tickedIds.contains(property.getServerId())) {
                if (maxSelection > 0) {
                    int order = tickOrder.containsKey(property.getServerId()) ? tickOrder.get(property.getServerId()) : 0;
                    // Rows without an order and orders beyond the four pegs fall back to the first
                    // (blue) peg. The same rule applies to the text colour below.
                    if (order >= pegDrawables.length) {
                        order = 0;
                    }
                    h.tickMark.setImageResource(pegDrawables[order]);
                } else {
                    h.tickMark.setImageResource(R.drawable.selector_peg_blue);
                }
            } else {
                h.tickMark.setImageResource(R.drawable.selector_peg_empty);
            }
        } else {
            h.tickMark.setVisibility(View.GONE);
        }

        // Text colour is set only when a cap exists. Without a cap, the colour from the layout is
        // kept.
        if (maxSelection > 0) {
            if (tickedIds == null || tickedIds.contains(property.getServerId())) {
                int order = tickOrder.containsKey(property.getServerId()) ? tickOrder.get(property.getServerId()) : 0;
                if (order >= pegDrawables.length) {
                    order = 0;
                }
                h.name.setTextColor(context.getResources().getColor(pegColors[order]));
            } else {
                h.name.setTextColor(defaultTextColor);
            }
        }

        h.image.setImageUrl(property.getDefaultPhotoSmall(), imageLoader);

        // A new listener is attached on every bind so that it captures this row's property, not
        // the property a recycled view showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (singleMode) {
                    if (listener != null) {
                        // -1 tells the listener that this property holds no slot.
                        int order = -1;
                        if (tickOrder != null && tickOrder.containsKey(property.getServerId())) {
                            order = tickOrder.get(property.getServerId());
                        }

                        listener.onSingleModePropertyTicked(property, order);
                    }
                } else {
                    if (tickedIds == null) {
                        // When tickedIds is null that implies every property is ticked
                        // Populate it with every ID if the user performs a click
                        List<Property> prevTicked = getTickedProperties();
                        List<Long> ticked = new ArrayList<Long>();
                        for (Property p : prevTicked) {
                            ticked.add(p.getServerId());
                        }

                        // After this call, tickedIds is non-null, so the toggle below can use it.
                        setTickedIds(ticked);
                    }

                    // Unticking frees the slot, so the next tick can reuse it.
                    if (tickedIds.contains(property.getServerId())) {
                        tickedIds.remove(property.getServerId());
                        if (tickOrder != null) {
                            tickOrder.remove(property.getServerId());
                        }
                    } else {
                        // A tick beyond the cap is dropped without feedback, but the listener
                        // below is still called.
                        if (maxSelection <= 0 || getTickedCount() < maxSelection) {
                            tickedIds.add(property.getServerId());
                            if (tickOrder != null) {
                                // Takes the lowest free slot. With slots 0 and 2 in use, the new
                                // ID gets slot 1.
                                for (int i = 0; i < maxSelection; i++) {
                                    if (!tickOrder.containsValue(i)) {
                                        tickOrder.put(property.getServerId(), i);
                                        break;
                                    }
                                }
                            }
                        }

                    }

                    if (listener != null) {
                        listener.onTickedPropertiesUpdated(getTickedProperties());
                    }
                    // Redraws so that the pegs and colours match the new state.
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        int bedrooms = getPropertyAt(position).getNumberOfProperBedrooms();

        HeaderHolder holder;
        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = inflater.inflate(R.layout.layout_list_properties_header, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
            TypefaceUtils.applyFonts(inflater.getContext(), convertView);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        String headerCaption;
        // Counts of zero or less share one caption, a count of one uses the singular caption, and
        // larger counts are formatted into the plural caption.
        if (bedrooms <= 0) {
            headerCaption = context.getString(R.string.no_bedroom_number_header);
        } else if (bedrooms == 1) {
            headerCaption = context.getString(R.string.one_bedroom_number_header);
        } else {
            headerCaption = context.getString(R.string.bedrooms_number_header, bedrooms);
        }

        // Appends the tally, for example " (3)" when three properties have this bedroom count.
        headerCaption += " (" + bedroomCounts.get(bedrooms) + ")";
        holder.title.setText(headerCaption);

        return convertView;
    }

    final class HeaderHolder {
        TextView title;
    }

    final class ItemHolder {
        ExtNetworkImageView image;
        TextView name;
        ImageView tickMark;
    }

    /**
     * onSingleModePropertyTicked receives the row's slot, or -1 when it has none.
     */
    public interface PropertyTickListener {
        void onTickedPropertiesUpdated(List<Property> tickedProperties);
        void onSingleModePropertyTicked(Property property, int order);
    }
}
