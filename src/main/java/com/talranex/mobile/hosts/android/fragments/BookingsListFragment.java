/*
 * Shows one category of a host's bookings or enquiries in a pull-to-refresh list and keeps it
 * current. The category, read from the fragment arguments when the view is created, picks the row
 * layouts and the two empty-state views; the adapter is built once per fragment and survives view
 * recreation. loadBookings starts a ListLoadTask that fills the adapter and, when needed, a
 * FutureCountTask whose row count decides which empty view is shown. Sync callbacks patch or
 * remove adapter rows in place, and local broadcasts re-sort the loaded rows or reload them when
 * the property filter changes. Database helpers are obtained and released in pairs through
 * OpenHelperManager.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.database.ConversationsDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.Review;
import com.talranex.mobile.hosts.android.representations.SyncableEntity;
import com.talranex.mobile.hosts.android.ui.BookingListAdapter;
import com.talranex.mobile.hosts.android.ui.ListLoadTask;
import com.talranex.mobile.hosts.android.ui.ListLoadTask.ListCategory;
import com.talranex.mobile.hosts.android.ui.ListLoadTask.SortComparator;
import com.talranex.mobile.hosts.android.ui.ListLoadTask.SortOrder;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks.AsyncTaskListener;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class BookingsListFragment extends BaseSyncFragment implements
        AsyncTaskListener {

    private static final String TAG = BookingsListFragment.class.getSimpleName();

    /**
     * Starts true and is shared by reference with the adapter and each ListLoadTask, so they all
     * see one flag.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(true);

    private ListLoadTask listTask = null;

    private BookingListAdapter adapter = null;

    private DatabaseHelper databaseHelper = null;

    private ListView listView = null;

    /**
     * Defaults to CONF_BOOK until onCreateView reads the category argument; the receiver, sync
     * handlers and count task all branch on it.
     */
    private ListCategory category = ListCategory.CONF_BOOK;

    private int noDataViewId = 0;

    private int newNoDataViewId = 0;

    /**
     * Null until the first FutureCountTask completes, then true when it counted zero or fewer
     * future items. updateEmptyView unboxes it, so it is only called once this is set.
     */
    private Boolean isEmpty = null;

    private BroadcastReceiver receiver;

    /**
     * Set when a sort happens while no list view is attached; onCreateView consumes it by
     * scrolling to the top.
     */
    private boolean pendingScroll;

    /**
     * Latest count task; replaced only after cancelCountTask has cancelled and cleared the
     * previous one.
     */
    private FutureCountTask countTask;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsEnabled = false;
        this.receiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(final Context context, final Intent intent) {
                // A sort-order extra re-sorts the rows already loaded, with no new query; it is
                // ignored before the adapter exists.
                if (intent
                        .hasExtra("com.talranex.mobile.hosts.android.extras.CONVERSATION_SORTING")
                        && BookingsListFragment.this.adapter != null) {
                    BookingsListFragment.this
                            .onSortOrderChanged(BookingsListFragment.this.adapter,
                                    (SortOrder) intent
                                            .getSerializableExtra("com.talranex.mobile.hosts.android.extras.CONVERSATION_SORTING"));
                }
                final String filterName = intent
                        .getStringExtra("com.talranex.mobile.hosts.android.extras.PROPERTIES_FILTER_NAME");
                // Because && binds tighter than ||, this reads as: filter "bookings" with one of
                // the three booking categories, or filter "enquiries" with one of the three
                // enquiry categories. For example, a "bookings" change reaches an EXP_BOOK
                // fragment but not a NEW_ENQ one.
                if (filterName != null
                        && (filterName.equals("bookings") && (BookingsListFragment.this.category == ListCategory.NEW_BOOK
                                || BookingsListFragment.this.category == ListCategory.CONF_BOOK || BookingsListFragment.this.category == ListCategory.EXP_BOOK)
                                || filterName.equals("enquiries")
                                && (BookingsListFragment.this.category == ListCategory.NEW_ENQ
                                        || BookingsListFragment.this.category == ListCategory.CONF_ENQ || BookingsListFragment.this.category == ListCategory.DENIED_ENQ))) {
                    // Reloads only once onCreateView has assigned a list view; passing true also
                    // reruns the count task.
                    if (BookingsListFragment.this.listView != null) {
                        BookingsListFragment.this.loadBookings(true);
                    }
                }
            }
        };
        // Both actions reach the one receiver, which tells them apart by their extras rather than
        // by the action.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.talranex.mobile.hosts.android.action.PROPERTIES_FILTER_ALTERED");
        filter.addAction("com.talranex.mobile.hosts.android.action.CONVERSATION_SORTING_ALTERED");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment rather than its view.
        this.broadcastManager.registerReceiver(this.receiver, filter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.view_bookings_list, container, false);

        // Obtained at most once per fragment instance and released in onDestroy, keeping getHelper
        // and releaseHelper calls paired.
        if (this.databaseHelper == null) {
            this.databaseHelper = OpenHelperManager.getHelper(getActivity(),
                    DatabaseHelper.class);
        }

        this.listView = (ListView) rootView.findViewById(R.id.bookings_list);
        // Reread on every view creation, so the layout and empty-view ids below are recomputed
        // even when the adapter already exists.
        this.category = ListCategory
                .fromString(getArguments().getString("com.talranex.mobile.hosts.android.EXTRA_BOOKINGS_LIST_CATEGORY"));
        int mainLayoutId = 0, actionsLayoutId = 0, expressActionsLayoutId = 0, messageLayoutId = 0;
        // newNoDataViewId is shown when there are no future items, and noDataViewId otherwise.
        // CONF_BOOK and CONF_ENQ use one id for both. Only NEW_ENQ sets expressActionsLayoutId; the
        // others pass 0.
        switch (this.category) {
            case NEW_BOOK:
                this.newNoDataViewId = R.id.book_new_new_no_data;
                this.noDataViewId = R.id.book_new_no_data;
                mainLayoutId = R.layout.layout_booking_in_list;
                messageLayoutId = R.layout.layout_booking_msg_in_list;
                actionsLayoutId = R.layout.layout_booking_actions_new_transparent;
                break;
            case CONF_BOOK:
                this.newNoDataViewId = R.id.book_conf_no_data;
                this.noDataViewId = R.id.book_conf_no_data;
                mainLayoutId = R.layout.layout_booking_in_list;
                messageLayoutId = R.layout.layout_booking_msg_in_list;
                actionsLayoutId = R.layout.layout_booking_actions_accepted_transparent;
                break;
            case EXP_BOOK:
                this.newNoDataViewId = R.id.book_exp_new_no_data;
                this.noDataViewId = R.id.book_exp_no_data;
                mainLayoutId = R.layout.layout_booking_in_list_black;
                messageLayoutId = R.layout.layout_booking_msg_in_list_black;
                actionsLayoutId = R.layout.layout_booking_actions_expired_transparent;
                break;
            case NEW_ENQ:
                this.newNoDataViewId = R.id.enq_new_new_no_data;
                this.noDataViewId = R.id.enq_new_no_data;
                mainLayoutId = R.layout.layout_enquiry_in_list;
                messageLayoutId = R.layout.layout_enquiry_msg_in_list;
                actionsLayoutId = R.layout.layout_enquiry_actions_new_transparent;
                expressActionsLayoutId = R.layout.layout_enquiry_actions_express_transparent;
                break;
            case CONF_ENQ:
                this.newNoDataViewId = R.id.enq_conf_no_data;
                this.noDataViewId = R.id.enq_conf_no_data;
                mainLayoutId = R.layout.layout_enquiry_in_list;
                messageLayoutId = R.layout.layout_enquiry_msg_in_list;
                actionsLayoutId = R.layout.layout_booking_actions_expired_transparent;
                break;
            case DENIED_ENQ:
                this.newNoDataViewId = R.id.enq_denied_new_no_data;
                this.noDataViewId = R.id.enq_denied_no_data;
                mainLayoutId = R.layout.layout_booking_in_list_black;
                messageLayoutId = R.layout.layout_booking_msg_in_list_black;
                actionsLayoutId = R.layout.layout_booking_actions_expired_transparent;
                break;
            default:
                break;
        }

        // The adapter and its rows outlive the view: a new adapter triggers the first load, while
        // a recreated view with a known count only needs its empty view pointed at the newly
        // inflated layout.
        if (this.adapter == null) {
            this.adapter = new BookingListAdapter(getActivity(),
                    actionsLayoutId, mainLayoutId, messageLayoutId, expressActionsLayoutId,
                    getResources().getConfiguration().locale,
                    this.isLoading, this.databaseHelper);
            loadBookings(false);
        } else if (this.isEmpty != null) {
            updateEmptyView(rootView);
        }
        // The adapter's back-references to the list and this fragment are set on each view
        // creation and cleared in onDestroyView.
        this.listView.setAdapter(this.adapter);
        this.adapter.listView = this.listView;
        this.adapter.fragment = this;

        // Completes a scroll-to-top that onSortOrderChanged requested while no view existed.
        if (this.pendingScroll) {
            this.listView.smoothScrollToPosition(0);
            this.pendingScroll = false;
        }

        // The empty view passed here is whatever has been set so far; on a first creation it is
        // only set later, once the count task reports.
        attachRefreshable((PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout),
                this.listView.getEmptyView());

        TypefaceUtils.applyFonts(inflater.getContext(), rootView);

        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        final BookingListAdapter bookingAdapter = this.adapter;
        // Any result other than cancel removes the row; an out-of-range code, such as 5 for a list
        // of 5 rows, is ignored.
        if (resultCode != Activity.RESULT_CANCELED) {
            // The request code carries the position of the item to remove
            final int size = bookingAdapter.bookings.size();
            if (requestCode >= 0 && requestCode < size) {
                bookingAdapter.removeItem(requestCode);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter survives into the next view, so its references to this view's list and to
        // the fragment are dropped here.
        final BookingListAdapter bookingAdapter = this.adapter;
        bookingAdapter.listView = null;
        bookingAdapter.fragment = null;
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no later broadcast reaches this fragment while its adapter and
        // tasks are torn down.
        this.broadcastManager.unregisterReceiver(this.receiver);
        this.receiver = null;
        super.onDestroy();
        // Running tasks are cancelled before the adapter and helper are dropped.
        cancelListTask();
        cancelCountTask();
        this.adapter = null;
        // Released only if onCreateView obtained it, matching its single getHelper call.
        if (this.databaseHelper != null) {
            this.databaseHelper = null;
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Load sync'ed messages and conversations in list.
     */
    final void loadBookings(final boolean isReload) {
        // Cancelling first keeps at most one list task tracked; it also hides the progress
        // indicator, which the next line shows again.
        cancelListTask();

        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
        this.listTask = AppUtils.executeAsyncTask(new ListLoadTask(this.listView,
                this, this.adapter, this.isLoading, this.category),
                new Void[] {});

        // The future-item count is rerun on reloads or when no count exists yet; a first load with
        // a cached count reuses it.
        if (isReload || this.isEmpty == null) {
            cancelCountTask();
            this.countTask = new FutureCountTask(this.category);
            // This fragment receives the count through onAsyncTaskCompleted.
            this.countTask.setListener(this);
            AppUtils.executeAsyncTask(this.countTask, new Void[] {});
        }
    }

    /**
     * Cancel previous list task if still running.
     */
    private void cancelListTask() {
        // The indicator is hidden even when no task is pending, so onDestroy, which only cancels,
        // leaves it off.
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        if (this.listTask != null) {
            // Passing true allows a running load to be interrupted.
            this.listTask.cancel(true);
            this.listTask = null;
        }
    }

    /**
     * Cancel previous count task if still running.
     */
    private void cancelCountTask() {
        if (this.countTask != null) {
            // The listener is detached before cancelling, so a superseded task no longer points at
            // this fragment.
            this.countTask.detachListener();
            this.countTask.cancel(true);
            this.countTask = null;
        }
    }

    @Override
    public final void onSyncFinished() {
        // A finished sync reloads the list and reruns the count.
        loadBookings(true);
    }

    @Override
    protected final void onSyncablesReceived(final List<SyncableEntity> syncables) {
        // New bookings: a booking whose changes include status has left this category, so its row
        // is removed; other bookings are updated in place. Only the exact Booking class matches,
        // not subclasses.
        if (this.category == ListCategory.NEW_BOOK) {
            for (final SyncableEntity syncable : syncables) {
                if (syncable.getClass().equals(Booking.class)) {
                    if (syncable.getChanges() == null
                            || !syncable.getChanges().containsKey("status")) {
                        this.adapter.updateBooking((Booking) syncable);
                    } else {
                        // Remove the booking whose status changed
                        final BookingListAdapter bookingAdapter = this.adapter;
                        if (bookingAdapter.bookings != null) {
                            final int size = bookingAdapter.bookings.size();
                            final long serverId = ((Booking) syncable).getServerId();
                            // Rows match by server id; the break right after removeItem stops the
                            // loop before the captured size goes stale, so only the first match is
                            // removed.
                            for (int i = 0; i < size; i++) {
                                final Booking booking = bookingAdapter.bookings.get(i).getBooking();
                                if (booking != null && booking.getServerId() == serverId) {
                                    bookingAdapter.removeItem(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else if (this.category == ListCategory.NEW_ENQ) {
            // New enquiries: any synced BookingMessage matching a row's server id removes that
            // row, whatever changed.
            for (final SyncableEntity syncable : syncables) {
                if (syncable.getClass().equals(BookingMessage.class)) {
                    final BookingListAdapter bookingAdapter = this.adapter;
                    if (bookingAdapter.bookings != null) {
                        final int size = bookingAdapter.bookings.size();
                        final long serverId = ((BookingMessage) syncable).getServerId();
                        for (int i = 0; i < size; i++) {
                            final BookingMessage bookingMessage = bookingAdapter.bookings.get(i)
                                    .getBookingMessage();
                            if (bookingMessage != null && bookingMessage.getServerId() == serverId) {
                                bookingAdapter.removeItem(i);
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // Other categories keep their rows and swap in the synced object: a Booking goes to
            // updateBooking, while a BookingMessage, Message or Review replaces the matching row's
            // field and refreshes the list. One with no matching row changes nothing.
            for (final SyncableEntity syncable : syncables) {
                if (syncable.getClass().equals(Booking.class)) {
                    this.adapter.updateBooking((Booking) syncable);
                } else if (syncable.getClass().equals(BookingMessage.class)) {
                    final BookingListAdapter bookingAdapter = this.adapter;
                    final BookingMessage message = (BookingMessage) syncable;
                    if (bookingAdapter.bookings != null) {
                        final int size = bookingAdapter.bookings.size();
                        final long serverId = message.getServerId();
                        for (int i = 0; i < size; i++) {
                            final BookingMessage bookingMessage = bookingAdapter.bookings.get(i)
                                    .getBookingMessage();
                            if (bookingMessage != null && bookingMessage.getServerId() == serverId) {
                                bookingAdapter.bookings.get(i).setBookingMessage(message);
                                bookingAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                } else if (syncable.getClass().equals(Message.class)) {
                    final BookingListAdapter bookingAdapter = this.adapter;
                    final Message message = (Message) syncable;
                    if (bookingAdapter.bookings != null) {
                        final int size = bookingAdapter.bookings.size();
                        final long serverId = message.getServerId();
                        for (int i = 0; i < size; i++) {
                            final Message existing = bookingAdapter.bookings.get(i).getMessage();
                            if (existing != null && existing.getServerId() == serverId) {
                                bookingAdapter.bookings.get(i).setMessage(message);
                                bookingAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                } else if (syncable.getClass().equals(Review.class)) {
                    final BookingListAdapter bookingAdapter = this.adapter;
                    final Review review = (Review) syncable;
                    if (bookingAdapter.bookings != null) {
                        final int size = bookingAdapter.bookings.size();
                        final long serverId = review.getServerId();
                        for (int i = 0; i < size; i++) {
                            final Review existing = bookingAdapter.bookings.get(i).getReview();
                            if (existing != null && existing.getServerId() == serverId) {
                                bookingAdapter.bookings.get(i).setReview(review);
                                bookingAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sorts the adapter's list in place, so the new order persists across view recreation.
     */
    private void onSortOrderChanged(final BookingListAdapter adapter, final SortOrder sortOrder) {
        Collections.sort(adapter.bookings,
                new SortComparator(sortOrder));
        // Rows move with the sort, so the stored expanded positions are cleared rather than
        // applied to the wrong rows.
        adapter.expandedPositions.clear();
        adapter.notifyDataSetChanged();
        final boolean scrolled;
        if (adapter.listView != null) {
            adapter.listView.smoothScrollToPosition(0);
            scrolled = true;
        } else {
            scrolled = false;
        }
        // Scroll later, once the list view is attached again
        this.pendingScroll = !scrolled;
    }

    @Override
    public void onAsyncTaskCancelled(final Object results) {
        // ignore
    }

    @Override
    public void onAsyncTaskCompleted(final Object results) {
        // The count task returns an Integer; for example 0 sets isEmpty true and selects
        // newNoDataViewId, while 3 selects noDataViewId.
        this.isEmpty = (Integer) results <= 0;
        // Passing null makes updateEmptyView use the current view, and it does nothing when no
        // view exists.
        updateEmptyView(null);
    }

    /**
     * Called with the freshly inflated root from onCreateView, where getView() is not yet
     * available, or with null afterwards.
     */
    private void updateEmptyView(final View view) {
        View contentView = view;
        if (view == null) {
            contentView = getView();
        }
        if (contentView != null) {
            final int viewId = this.isEmpty ? this.newNoDataViewId : this.noDataViewId;
            this.listView.setEmptyView(contentView.findViewById(viewId));
            // While a list load is pending or running the empty view is hidden, so no empty text
            // shows before rows arrive.
            if (this.listTask != null && this.listTask.getStatus() != AsyncTask.Status.FINISHED) {
                this.listView.getEmptyView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counts future bookings or enquiries for a category off the main thread and returns the count
     * as an Integer.
     */
    final class FutureCountTask extends AsyncTaskCallbacks {
        private ListCategory category;

        FutureCountTask(final ListCategory listCategory) {
            this.category = listCategory;
            // Uses the application context, which outlives the activity; getActivity() must be
            // non-null when the task is built.
            this.context = getActivity().getApplicationContext();
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            return countFutureItems();
        }

        private Integer countFutureItems() {
            // Stays 0 for CONF_BOOK, CONF_ENQ and any category the switch does not count, so those
            // fragments show newNoDataViewId, which for the two confirmed categories equals
            // noDataViewId.
            Integer rows = 0;
            // The task holds a helper of its own, so the fragment's release in onDestroy cannot
            // take the database away while the count still runs.
            final DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this.context, DatabaseHelper.class);
            try {
                final Dao<Conversation, Long> conversationsDao = databaseHelper
                        .getConversationsDao();
                final Dao<Property, Long> propertiesDao = databaseHelper
                        .getPropertiesDao();
                // Only SQLException is caught below.
                final long userId = AppUtils
                        .getCurrentUser(this.context)
                        .getServerId();

                switch (this.category) {
                    case CONF_BOOK:
                        break;
                    case EXP_BOOK:
                    // Expired and new bookings share one count of bookings after the current UTC
                    // time.
                    case NEW_BOOK:
                        rows = ConversationsDaoUtil.getFutureBookingsSize(conversationsDao,
                                propertiesDao, databaseHelper
                                        .getBookingsDao(), AppUtils.createUtcCalendar().getTime(),
                                userId);
                        break;
                    case CONF_ENQ:
                        break;
                    case DENIED_ENQ:
                    // Denied and new enquiries likewise share the future-enquiry count.
                    case NEW_ENQ:
                        rows = ConversationsDaoUtil.getFutureEnquiriesSize(conversationsDao,
                                propertiesDao, databaseHelper
                                        .getBookingMessagesDao(), AppUtils.createUtcCalendar()
                                        .getTime(), userId);
                        break;
                    default:
                        break;
                }
            } catch (final SQLException e) {
                // A database error counts as no future items.
                rows = 0;
            } finally {
                // Pairs with the getHelper above on every path, including exceptions.
                OpenHelperManager.releaseHelper();
            }
            return rows;
        }
    }

}
