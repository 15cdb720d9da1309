/*
 * Builds the rows of one bookings or enquiries list off the main thread, then hands them to the
 * list's adapter on the main thread. doInBackground narrows the stored properties to the current
 * user's selected ones and keeps the unarchived conversations of those properties whose status
 * belongs to the category. It then bulk-loads messages, reviews, users, bookings, booking messages
 * and tenant sheets into maps keyed by id. Each conversation yields a state row and, when an
 * incoming message exists, a second row, and all rows are sorted by the stored order.
 * onPostExecute swaps the rows into the adapter, publishes whether property names should show, and
 * hides the action bar spinner.
 */
package com.talranex.mobile.hosts.android.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.MessagesDaoUtil;
import com.talranex.mobile.hosts.android.database.ReviewsDaoUtil;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.database.TenantInfoSheetsDaoUtil;
import com.talranex.mobile.hosts.android.fragments.BookingsListFragment;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.BookingUIData;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Conversation.BOOKING_STATUS;
import com.talranex.mobile.hosts.android.representations.Conversation.CONVERSATION_STATUS;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.Review;
import com.talranex.mobile.hosts.android.representations.TenantInfoSheet;
import com.talranex.mobile.hosts.android.representations.User;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads the rows of one list category from the database: one row per conversation, plus a message
 * or review row when the guest's latest message is unanswered. Only the properties selected for
 * the list's mode are kept, and the rows come in the selected sorting.
 */
public class ListLoadTask extends AsyncTask<Void, Void, List<BookingUIData>> {

    /**
     * The six lists. The mode names the filter and sorting family in PrefsStore, and the statuses
     * follow Conversation.getBookingStatus, as the unread counters do.
     */
    public enum ListCategory {
        NEW_BOOK("bookings", BOOKING_STATUS.NEW),
        CONF_BOOK("bookings", BOOKING_STATUS.CONFIRMED),
        /**
         * One list gathers three end states, so a conversation in any of them lands here.
         */
        EXP_BOOK("bookings", BOOKING_STATUS.CANCELLED, BOOKING_STATUS.EXPIRED, BOOKING_STATUS.REJECTED),
        NEW_ENQ("enquiries", BOOKING_STATUS.ENQ_NEW),
        CONF_ENQ("enquiries", BOOKING_STATUS.ENQ_CONF, BOOKING_STATUS.ENQ_ALT),
        DENIED_ENQ("enquiries", BOOKING_STATUS.ENQ_DENIED);

        private final String mode;
        private final List<BOOKING_STATUS> statuses;

        ListCategory(final String mode, final BOOKING_STATUS... statuses) {
            this.mode = mode;
            // The varargs array becomes a fixed-size list, used only for the contains check when
            // conversations are filtered.
            this.statuses = Arrays.asList(statuses);
        }

        /**
         * Unlike SortOrder.fromString there is no fallback: Enum.valueOf throws
         * IllegalArgumentException for an unknown name and NullPointerException for null.
         */
        public static ListCategory fromString(final String name) {
            return valueOf(name);
        }
    }

    /**
     * DATE_RECEIVED lists the latest activity first; CHECK_IN_DATE the nearest arrival first.
     */
    public enum SortOrder {
        DATE_RECEIVED(R.string.enquiries_bookings_sort_date_received),
        CHECK_IN_DATE(R.string.enquiries_bookings_sort_check_in);

        /**
         * String resource id of the label shown for this order.
         */
        public final int labelId;

        SortOrder(final int labelId) {
            this.labelId = labelId;
        }

        /**
         * A stored name that is no longer known falls back to the default order.
         */
        public static SortOrder fromString(final String name) {
            // A null name also ends here, because name().equals(null) is false for every constant.
            for (final SortOrder order : values()) {
                if (order.name().equals(name)) {
                    return order;
                }
            }
            return DATE_RECEIVED;
        }
    }

    /**
     * With CHECK_IN_DATE, rows with different check-in dates order by date alone, and only equal
     * dates fall through to the natural order. Two rows arriving on the same day therefore keep
     * newest-first between them, while DATE_RECEIVED ignores the dates entirely.
     */
    public static class SortComparator implements Comparator<BookingUIData> {
        private final SortOrder order;

        public SortComparator(final SortOrder order) {
            this.order = order;
        }

        @Override
        public int compare(final BookingUIData lhs, final BookingUIData rhs) {
            if (order == SortOrder.CHECK_IN_DATE) {
                final int byCheckIn = lhs.getCheckInDate().compareTo(rhs.getCheckInDate());
                if (byCheckIn != 0) {
                    return byCheckIn;
                }
            }
            // Newest first, as BookingUIData orders itself
            return lhs.compareTo(rhs);
        }
    }

    /**
     * The application context serves the database helper and preferences, so the task keeps no
     * reference to the view's activity.
     */
    private final Context context;
    private final BookingsListFragment fragment;
    private final BookingListAdapter adapter;
    /**
     * Shared with whoever created the task; it is written only in onPostExecute, on the main
     * thread.
     */
    private final AtomicBoolean showPropertyName;
    private final ListCategory category;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible to the main-thread callback.
     */
    private boolean manyProperties;

    public ListLoadTask(final ListView listView,
            final BookingsListFragment fragment, final BookingListAdapter adapter,
            final AtomicBoolean showPropertyName, final ListCategory category) {
        this.context = listView.getContext().getApplicationContext();
        this.fragment = fragment;
        this.adapter = adapter;
        this.showPropertyName = showPropertyName;
        this.category = category;
    }

    @Override
    protected List<BookingUIData> doInBackground(final Void... params) {
        final List<BookingUIData> rows = new ArrayList<BookingUIData>();
        // The task holds a helper of its own, so the fragment's release in onDestroy cannot take
        // the database away while the list still loads.
        final DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            // Only properties owned by this user count, whatever the stored selection says.
            final long userId = AppUtils.getCurrentUser(context).getServerId();
            final Map<Long, Property> properties = SyncablesDaoUtil.getIdEntityMap(databaseHelper.getPropertiesDao());
            // Nothing stored means no filter was chosen yet: every property is listed
            final List<Long> selected = PrefsStore.getSelectedProperties(context, category.mode);
            final Set<Long> propertyIds = new HashSet<Long>();
            for (final Property property : properties.values()) {
                // For example, with owned properties 5 and 7 and a stored selection of [5], only 5
                // is kept. A stored but empty selection keeps nothing, so the list comes out
                // empty.
                if (property.getUserId() == userId && (selected == null || selected.contains(property.getServerId()))) {
                    propertyIds.add(property.getServerId());
                }
            }
            // This counts the selected properties, not the ones that actually have conversations
            // in this list.
            manyProperties = propertyIds.size() > 1;

            final List<Conversation> conversations = new ArrayList<Conversation>();
            final List<Long> conversationIds = new ArrayList<Long>();
            for (final Conversation conversation : SyncablesDaoUtil.getAll(databaseHelper.getConversationsDao())) {
                if (!conversation.isArchived() && propertyIds.contains(conversation.getPropertyId())
                        && category.statuses.contains(Conversation.getBookingStatus(conversation))) {
                    conversations.add(conversation);
                    conversationIds.add(conversation.getServerId());
                }
            }
            // Skips every further query; the finally block still releases the helper, and
            // manyProperties is already set.
            if (conversations.isEmpty()) {
                return rows;
            }

            final Dao<Message, Long> messagesDao = databaseHelper.getMessagesDao();
            final Map<Long, Message> stateMessages;
            // Each category fetches its own kind of state message, keyed by conversation id for
            // the lookups below; default serves DENIED_ENQ.
            switch (category) {
                case NEW_BOOK:
                    stateMessages = MessagesDaoUtil.getBookingNewMessages(messagesDao, conversationIds);
                    break;
                case CONF_BOOK:
                    stateMessages = MessagesDaoUtil.getBookingAcceptedMessages(messagesDao, conversationIds);
                    break;
                case EXP_BOOK:
                    stateMessages = MessagesDaoUtil.getBookingExpiredMessages(messagesDao, conversationIds);
                    break;
                case NEW_ENQ:
                    stateMessages = MessagesDaoUtil.getEnquiryNewMessages(messagesDao, conversationIds);
                    break;
                case CONF_ENQ:
                    stateMessages = MessagesDaoUtil.getEnquiryConfirmedMessages(messagesDao, conversationIds);
                    break;
                default:
                    stateMessages = MessagesDaoUtil.getEnquiryDeniedMessages(messagesDao, conversationIds);
                    break;
            }
            // Also keyed by conversation id; an entry means the conversation gets a second row for
            // that message.
            final Map<Long, Message> incoming = MessagesDaoUtil.getIncomingMessagesForBookingsList(messagesDao, conversationIds);
            // Review ids are collected first so all their reviews come back in one query, keyed by
            // message id.
            final List<Long> reviewMessageIds = new ArrayList<Long>();
            for (final Message message : incoming.values()) {
                if (message.getMessageType() == Message.MESSAGE_TYPE.REVIEW) {
                    reviewMessageIds.add(message.getServerId());
                }
            }
            final Map<Long, Review> reviews = ReviewsDaoUtil.getReviewsForMessages(databaseHelper.getReviewsDao(),
                    reviewMessageIds.toArray(new Long[reviewMessageIds.size()]));
            // Whole tables are loaded into id maps, so the loop below does lookups instead of one
            // query per conversation.
            final Map<Long, User> users = SyncablesDaoUtil.getIdEntityMap(databaseHelper.getUsersDao());
            final Map<Long, Booking> bookings = SyncablesDaoUtil.getIdEntityMap(databaseHelper.getBookingsDao());
            final Map<Long, BookingMessage> bookingMessages = SyncablesDaoUtil.getIdEntityMap(databaseHelper.getBookingMessagesDao());
            final List<Long> bookingIds = new ArrayList<Long>();
            for (final Conversation conversation : conversations) {
                bookingIds.add(conversation.getBookingId());
            }
            // Keyed by booking server id, which is how the loop looks sheets up.
            final Map<Long, TenantInfoSheet> sheets = TenantInfoSheetsDaoUtil.getTenantInfoSheetsForBookings(
                    databaseHelper.getTenantInfoSheetsDao(), bookingIds);

            final boolean bookingList = "bookings".equals(category.mode);
            for (final Conversation conversation : conversations) {
                final long id = conversation.getServerId();
                final Property property = properties.get(conversation.getPropertyId());
                final User user = users.get(conversation.getWithUserId());
                final Message message = incoming.get(id);
                // Express enquiries are bookings waiting for the host's answer
                if (bookingList || conversation.getConversationStatus() == CONVERSATION_STATUS.ENQ_EXPRESS) {
                    final Booking booking = bookings.get(conversation.getBookingId());
                    if (booking != null) {
                        final TenantInfoSheet sheet = sheets.get(booking.getServerId());
                        // The state row for the conversation, carrying the category's state
                        // message for it.
                        rows.add(new BookingUIData(conversation, booking, property, user, sheet, stateMessages.get(id), null, null));
                        if (message != null) {
                            // For a non-review message, reviews.get finds nothing, so the row
                            // carries no review.
                            rows.add(new BookingUIData(conversation, booking, property, user, sheet, message,
                                    reviews.get(message.getServerId()), null));
                        }
                    }
                } else {
                    // An offer shows the dates offered; otherwise the guest's request
                    BookingMessage bookingMessage = bookingMessages.get(conversation.getBookingOfferId());
                    if (bookingMessage == null) {
                        bookingMessage = bookingMessages.get(conversation.getAvailabilityRequestId());
                    }
                    // When neither an offer nor a request is stored, the conversation is left out.
                    if (bookingMessage != null) {
                        rows.add(new BookingUIData(conversation, bookingMessage, property, user, stateMessages.get(id)));
                        if (message != null) {
                            // The second row repeats the conversation's dates but carries the
                            // incoming message instead of the state message.
                            rows.add(new BookingUIData(conversation, bookingMessage, property, user, message));
                        }
                    }
                }
            }
            // The sorting is read from preferences on every load, so a changed choice takes effect
            // at the next run.
            Collections.sort(rows, new SortComparator(PrefsStore.getSelectedSorting(context, category.mode)));
        } catch (final SQLException e) {
            // A failed query leaves an empty list rather than a partly built one; manyProperties
            // keeps whatever value was already set.
            rows.clear();
        } finally {
            // Pairs with getHelper above and runs on every path, including the early return.
            OpenHelperManager.releaseHelper();
        }
        return rows;
    }

    @Override
    protected void onPostExecute(final List<BookingUIData> rows) {
        // Runs on the main thread, so swapping the adapter's list here does not race with the list
        // view reading it.
        adapter.bookings = rows;
        // Set before notifyDataSetChanged so the redraw already knows whether to show property
        // names.
        showPropertyName.set(manyProperties);
        adapter.notifyDataSetChanged();
        // The fragment may have left its activity while loading; then there is no spinner to hide.
        final SherlockFragmentActivity activity = fragment.getSherlockActivity();
        if (activity != null) {
            activity.setSupportProgressBarIndeterminateVisibility(false);
        }
    }
}
