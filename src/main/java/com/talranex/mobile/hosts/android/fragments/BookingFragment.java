/*
 * Shows one booking or enquiry to the host, with its dates, guests, price, status actions, links
 * and the conversation's messages. The screen is first drawn from the arguments, then
 * DetailsLoadTask rereads the stored entities off the main thread and its fields are copied back
 * into the fragment before redrawing; every sync end repeats this. The action buttons change the
 * booking or conversation in the database at once, redraw, and leave the sync to send the change.
 * Screens that return a result (reject, alternative offer) end in onActivityResult, which sets the
 * matching status. The database helper is taken in onCreate and given back in onDestroy.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.AlternativeOfferActivity;
import com.talranex.mobile.hosts.android.activities.CancellationPolicyActivity;
import com.talranex.mobile.hosts.android.activities.MessageGuestActivity;
import com.talranex.mobile.hosts.android.activities.NotesActivity;
import com.talranex.mobile.hosts.android.activities.RejectBookingActivity;
import com.talranex.mobile.hosts.android.activities.WhatGuestKnowsActivity;
import com.talranex.mobile.hosts.android.database.CancellationPoliciesDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.MessagesDaoUtil;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.database.TenantInfoSheetsDaoUtil;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.BookingUIData;
import com.talranex.mobile.hosts.android.representations.CancellationPolicy;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Conversation.BOOKING_STATUS;
import com.talranex.mobile.hosts.android.representations.Conversation.CONVERSATION_STATUS;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.MessageUIData;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.SyncableEntity;
import com.talranex.mobile.hosts.android.representations.TenantInfoSheet;
import com.talranex.mobile.hosts.android.representations.User;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks.AsyncTaskListener;
import com.talranex.mobile.hosts.android.util.async.PropertyBookedLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Details of one booking or enquiry with its conversation's messages and the actions of its
 * status. The arguments are the extras that BookingListAdapter puts: BOOKING and TIS, or
 * BOOKING_MESSAGE, then PROPERTY, USER and CONVERSATION.
 */
public class BookingFragment extends BaseSyncFragment implements AsyncTaskListener, View.OnClickListener {

    /**
     * Extra keys shared with the screens started from here, which read the same names back.
     */
    private static final String EXTRA_BOOKING = "com.talranex.mobile.hosts.android.extras.BOOKING";
    private static final String EXTRA_BOOKING_MESSAGE = "com.talranex.mobile.hosts.android.extras.BOOKING_MESSAGE";
    private static final String EXTRA_TIS = "com.talranex.mobile.hosts.android.extras.TIS";
    private static final String EXTRA_PROPERTY = "com.talranex.mobile.hosts.android.extras.PROPERTY";
    private static final String EXTRA_USER = "com.talranex.mobile.hosts.android.extras.USER";
    private static final String EXTRA_CONVERSATION = "com.talranex.mobile.hosts.android.extras.CONVERSATION";

    /** Request codes of the screens started for a result; RejectBookingClickListener uses 1. */
    static final int REQUEST_REJECT = 1;
    /**
     * Told apart in onActivityResult, where each code maps to the status it sets.
     */
    static final int REQUEST_ALTERNATIVE_OFFER = 2;

    /** Server state of each BOOKING_STATUS, by ordinal (the reverse of Conversation's map). */
    private static final String[] STATES = {"booking_requested", "booking_accepted", "booking_cancelled",
            "booking_no_response", "booking_denied", "availability_requested", "booking_offered",
            "alternative_booking_offered", "availability_request_denied"};

    /** The label of each BOOKING_STATUS, by ordinal. */
    private static final int[] STATUS_LABELS = {R.string._new, R.string.confirmed, R.string.cancelled_on,
            R.string.expired, R.string.rejected, R.string._new, R.string.accepted, R.string.alternative_offer,
            R.string.declined};

    /** Whether the dates are taken already; null while unknown. */
    Boolean bookingExists = null;
    /**
     * Taken in onCreate and released in onDestroy; the load task and the click handlers reach the
     * DAOs through it while it is set.
     */
    DatabaseHelper databaseHelper;
    /**
     * Only passed on to RejectBookingActivity.
     */
    boolean fromLink;
    Property property;
    Booking booking;
    Conversation conversation;
    private BookingMessage bookingMessage;
    private TenantInfoSheet tis;
    /** The synced policy that the booking names; null while unknown. */
    private CancellationPolicy cancellationPolicy;
    private User user;
    private AppUser appUser;
    /**
     * Starts empty so the first updateViews, run before any load, draws no message rows.
     */
    private List<MessageUIData> messages = new ArrayList<MessageUIData>(0);
    /**
     * The one running load, or null; a new load cancels it and its listener is detached so a stale
     * result never overwrites newer state.
     */
    private DetailsLoadTask loadTask;
    /**
     * Cleared after the first scroll, so later reloads after a sync leave the position alone.
     */
    private boolean scrollToMessages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Either the booking or the booking message is expected to be set; updateViews picks its
        // BookingUIData constructor by whether booking is null.
        booking = args.getParcelable(EXTRA_BOOKING);
        bookingMessage = args.getParcelable(EXTRA_BOOKING_MESSAGE);
        tis = args.getParcelable(EXTRA_TIS);
        property = args.getParcelable(EXTRA_PROPERTY);
        user = args.getParcelable(EXTRA_USER);
        // A missing user becomes an empty one, so the data objects and extras built later never
        // see null.
        if (user == null) {
            user = new User();
        }
        conversation = args.getParcelable(EXTRA_CONVERSATION);
        fromLink = args.getBoolean(RejectBookingActivity.EXTRA_FROM_LINK);
        scrollToMessages = args.getBoolean("com.talranex.mobile.hosts.android.Details.extra.view_messages");
        appUser = AppUtils.getCurrentUser(getActivity());
        // Must be balanced by OpenHelperManager.releaseHelper, which onDestroy does.
        databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_booking, container, false);
        // The message, note, guest and policy links are wired once here; action buttons are
        // rewired on each redraw because their layout is replaced.
        rootView.findViewById(R.id.booking_message_link).setOnClickListener(this);
        rootView.findViewById(R.id.booking_note_link).setOnClickListener(this);
        rootView.findViewById(R.id.booking_guest_link).setOnClickListener(this);
        rootView.findViewById(R.id.booking_cancellation_policy).setOnClickListener(this);
        // First drawn from the arguments alone, so the screen is filled before the stored copies
        // arrive.
        updateViews(rootView);
        loadDetails();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detach before cancelling so a late completion cannot call back into a destroyed
        // fragment.
        if (loadTask != null) {
            loadTask.detachListener();
            loadTask.cancel(true);
        }
        // The null check and reset keep a second onDestroy from releasing the helper twice.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /** The stored entities may have changed: read them again with the messages. */
    @Override
    protected void onSyncFinished() {
        loadDetails();
    }

    private void loadDetails() {
        // Only the newest task may deliver: the old one loses its listener and is asked to stop.
        if (loadTask != null) {
            loadTask.detachListener();
            loadTask.cancel(true);
        }
        loadTask = AppUtils.executeAsyncTask(new DetailsLoadTask(), new Void[0]);
    }

    @Override
    public void onAsyncTaskCompleted(Object result) {
        // A null result means the task hit an SQLException; the shown state is then kept as it
        // was, and loadTask is still cleared below.
        if (result != null) {
            // The task holds the reread entities in its own fields; they replace the fragment's
            // only when the read succeeded.
            conversation = loadTask.conversation;
            booking = loadTask.booking;
            bookingMessage = loadTask.bookingMessage;
            tis = loadTask.tis;
            cancellationPolicy = loadTask.cancellationPolicy;
            messages = (List<MessageUIData>) result;
            updateViews(getView());
            // A message row opened the screen: bring the conversation into view once
            if (scrollToMessages && getView() != null) {
                scrollToMessages = false;
                final View scroll = getView().findViewById(R.id.booking_scroll);
                // Posted so it runs after layout, when getTop of the message list has its final
                // value.
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.scrollTo(0, scroll.findViewById(R.id.booking_messages).getTop());
                    }
                });
            }
        }
        loadTask = null;
    }

    @Override
    public void onAsyncTaskCancelled(Object result) {
    }

    /** Shows the details, the actions of the status, the links and the messages. */
    void updateViews(View view) {
        // Called from async completion and activity results, when the view may already be gone.
        if (view == null) {
            return;
        }
        // A real booking carries the tenant sheet; an enquiry is shown from its booking message
        // alone.
        final BookingUIData data = booking != null
                ? new BookingUIData(conversation, booking, property, user, tis, null, null, null)
                : new BookingUIData(conversation, bookingMessage, property, user, null);
        final BOOKING_STATUS status = data.getStatus();
        final Locale locale = appUser.getLocale();

        ((TextView) view.findViewById(R.id.booking_user_name)).setText(data.getBookersName());
        ((TextView) view.findViewById(R.id.booking_prop_name)).setText(data.getPropertyName());
        ((TextView) view.findViewById(R.id.booking_status)).setText(STATUS_LABELS[status.ordinal()]);
        ((TextView) view.findViewById(R.id.booking_checkin_day)).setText(data.getCheckInDay(locale) + " ");
        final TextView checkInYear = (TextView) view.findViewById(R.id.booking_checkin_year);
        // The check-in year only appears when the stay crosses a year, while the check-out year is
        // always shown, so one year is seen in the common case.
        checkInYear.setVisibility(data.isCheckInOutSameYear() ? View.GONE : View.VISIBLE);
        checkInYear.setText(data.getCheckInYear() + " ");
        ((TextView) view.findViewById(R.id.booking_checkout_day)).setText(data.getCheckOutDay(locale) + " ");
        ((TextView) view.findViewById(R.id.booking_checkout_year)).setText(data.getCheckOutYear());
        final int nights = data.getNumDays();
        ((TextView) view.findViewById(R.id.booking_nights)).setText(getString(
                nights == 1 ? R.string.date_range_night_singular : R.string.date_range_night_plural, nights));
        final int guests = data.getNumGuests();
        ((TextView) view.findViewById(R.id.booking_guests)).setText(getString(
                guests == 1 ? R.string.date_range_guest_singular : R.string.date_range_guest_plural, guests));
        final TextView money = (TextView) view.findViewById(R.id.booking_money);
        // A price of zero or less hides the field; the text is still set so it is right if a later
        // redraw shows it.
        money.setVisibility(data.getMoney() > 0 ? View.VISIBLE : View.GONE);
        money.setText(AppUtils.formatPrice(data.getMoney(), data.getCurrency()));

        // The actions are those of the list's row for the same status
        final boolean express = data.isExpressEnquiry();
        final int actionsLayout;
        // Every status not listed falls to the expired layout, which carries the fewest actions.
        switch (status) {
            case NEW:
                actionsLayout = R.layout.layout_booking_actions_new_transparent;
                break;
            case ENQ_NEW:
                actionsLayout = express ? R.layout.layout_enquiry_actions_express_transparent
                        : R.layout.layout_enquiry_actions_new_transparent;
                break;
            case CONFIRMED:
            case CANCELLED:
                actionsLayout = R.layout.layout_booking_actions_accepted_transparent;
                break;
            default:
                actionsLayout = R.layout.layout_booking_actions_expired_transparent;
                break;
        }
        final ViewGroup actions = (ViewGroup) view.findViewById(R.id.booking_actions);
        // Cleared first because updateViews runs many times and inflate appends to the container.
        actions.removeAllViews();
        LayoutInflater.from(view.getContext()).inflate(actionsLayout, actions, true);
        // setAction skips ids missing from the chosen layout, so each layout can hold any subset
        // of these buttons.
        setAction(actions, R.id.action_confirm_booking, this);
        setAction(actions, R.id.action_reject_booking, this);
        setAction(actions, R.id.action_offer_alternative, this);
        setAction(actions, R.id.action_message_guest, this);
        // Express enquiries are accepted or declined here in onClick; ordinary enquiries go
        // through the shared row listeners, which act on the booking message.
        if (express) {
            setAction(actions, R.id.action_accept_enquiry, this);
            setAction(actions, R.id.action_reject_enquiry, this);
        } else {
            setAction(actions, R.id.action_accept_enquiry, new ConfirmBookingClickListener(this, bookingMessage, getActivity()));
            setAction(actions, R.id.action_reject_enquiry, new RejectBookingClickListener(this, bookingMessage));
        }
        // After an express enquiry is declined, no alternative may be offered, whatever the layout
        // holds.
        if (conversation.getConversationStatus() == CONVERSATION_STATUS.ENQ_EXPRESS_DECLINED) {
            setVisible(actions, R.id.action_offer_alternative, false);
        }
        // Fonts are set after the actions are inflated, since the new views did not exist before.
        TypefaceUtils.applyFonts(view.getContext(), actions);

        final TextView messageLink = (TextView) view.findViewById(R.id.booking_message_link);
        messageLink.setText(getString(R.string.contact_tenant, data.getBookersName()));
        // Shown only when the action layout has no message button, so there is one way to reach
        // the guest.
        messageLink.setVisibility(actions.findViewById(R.id.action_message_guest) == null ? View.VISIBLE : View.GONE);
        // Notes belong to bookings, so enquiries get no note link.
        view.findViewById(R.id.booking_note_link).setVisibility(booking != null ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.booking_guest_link)).setText(
                tis != null ? R.string.guest_contact_details : R.string.what_the_guest_knows);
        final TextView policyLink = (TextView) view.findViewById(R.id.booking_cancellation_policy);
        // The policy link appears only once the load task has found the booking's synced policy;
        // onClick reads its name and relies on this.
        policyLink.setVisibility(cancellationPolicy != null ? View.VISIBLE : View.GONE);
        if (cancellationPolicy != null) {
            policyLink.setText(getString(R.string.booking_cancellation_policy, cancellationPolicy.getTitle()));
        }

        final ViewGroup list = (ViewGroup) view.findViewById(R.id.booking_messages);
        list.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(view.getContext());
        // Taken once so all rows use the same time; message ages are counted from it.
        final long now = AppUtils.createUtcCalendar().getTimeInMillis();
        for (final MessageUIData message : messages) {
            final String body = message.getSimpleMessage(true, appUser);
            // Messages with no text for this user give no row.
            if (body != null) {
                final View row = inflater.inflate(R.layout.fragment_booking_message, list, false);
                // Outgoing messages are shown under the current app user's name, not the
                // conversation's.
                final String from = message.isIncoming() ? message.getName(false) : appUser.getFullName();
                // The age is passed in whole minutes: a message 90 minutes old gives (now - time)
                // / 60000 = 90. Messages without a date get no time suffix.
                final String when = message.getMessageDate() == null ? "" : getString(R.string.dash)
                        + DateFormatter.formatRelativeTime(view.getContext(), null,
                                (int) ((now - message.getMessageDate().getTime()) / DateUtils.MINUTE_IN_MILLIS));
                ((TextView) row.findViewById(R.id.booking_message_from)).setText(from + " " + when);
                ((TextView) row.findViewById(R.id.booking_message_body)).setText(body);
                // Rows are added in list order, which the load task sorted.
                list.addView(row);
            }
        }
        TypefaceUtils.applyFonts(view.getContext(), list);
    }

    /**
     * Null-tolerant: an id the inflated layout lacks is ignored.
     */
    private static void setAction(View actions, int id, View.OnClickListener listener) {
        final View action = actions.findViewById(id);
        if (action != null) {
            action.setOnClickListener(listener);
        }
    }

    /**
     * Like setAction, a missing id is ignored.
     */
    private static void setVisible(View actions, int id, boolean visible) {
        final View action = actions.findViewById(id);
        if (action != null) {
            action.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the new status at once; the sync brings the server's own afterwards. A new booking or
     * booking message replaces the shown one.
     */
    void updateConversationStatus(Booking booking, BookingMessage message, BOOKING_STATUS status,
            Conversation conversation) {
        // Null arguments keep the current booking or booking message, so callers can change only
        // the status.
        if (booking != null) {
            this.booking = booking;
        }
        if (message != null) {
            this.bookingMessage = message;
        }
        // A rejected express enquiry takes its own state instead of the one STATES gives REJECTED;
        // every other status maps by ordinal, so STATES must stay in the enum's order.
        conversation.setState(status == BOOKING_STATUS.REJECTED
                && conversation.getConversationStatus() == CONVERSATION_STATUS.ENQ_EXPRESS
                ? "express_enquiry_declined" : STATES[status.ordinal()]);
        // The passed conversation is changed in place and then becomes the shown one.
        this.conversation = conversation;
        // Only the local row is written here; the server's state comes with the next sync.
        SyncablesDaoUtil.updateWithoutChanging(databaseHelper.getConversationsDao(), conversation);
    }

    /** The availability check has answered; a property taking several bookings is never booked. */
    void onPropertyBooked(PropertyBookedLoader.PropertyBookedResult result) {
        // Properties taking several bookings always count as free, whatever the check answered.
        if (property.isMultipleBookingsAllowed()) {
            bookingExists = false;
        } else if (result != null) {
            bookingExists = result.booked;
        }
    }

    static void onAvailabilityCheckCancelled() {
        // nothing to do: the next tap checks again
    }

    /** The dates are taken (Yes in the booking-exists dialog): offer others instead. */
    void offerAlternative() {
        // Passes everything AlternativeOfferActivity needs to rebuild the offer: property, guest,
        // booking or booking message, and conversation.
        final Intent intent = new Intent(getActivity(), AlternativeOfferActivity.class);
        intent.putExtra(EXTRA_PROPERTY, (Parcelable) property);
        intent.putExtra(EXTRA_USER, (Parcelable) user);
        intent.putExtra(EXTRA_BOOKING, (Parcelable) booking);
        intent.putExtra(EXTRA_BOOKING_MESSAGE, (Parcelable) bookingMessage);
        intent.putExtra(EXTRA_CONVERSATION, (Parcelable) conversation);
        // Started through the activity with REQUEST_ALTERNATIVE_OFFER, the code onActivityResult
        // looks for.
        getActivity().startActivityForResult(intent, REQUEST_ALTERNATIVE_OFFER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed screen changes nothing, not even the view.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The same reject screen serves both kinds: a booking becomes REJECTED, an enquiry with no
        // booking becomes ENQ_DENIED.
        if (requestCode == REQUEST_REJECT) {
            updateConversationStatus(null, null, booking != null ? BOOKING_STATUS.REJECTED : BOOKING_STATUS.ENQ_DENIED,
                    conversation);
        } else if (requestCode == REQUEST_ALTERNATIVE_OFFER) {
            updateConversationStatus(null, null, BOOKING_STATUS.ENQ_ALT, conversation);
        }
        // Redraws for any successful result, so the new status and its actions show at once.
        updateViews(getView());
    }

    @Override
    public void onClick(View v) {
        final Intent intent;
        switch (v.getId()) {
            case R.id.action_confirm_booking:
            case R.id.action_accept_enquiry:
                // A booking request or an express enquiry: the booking is accepted
                booking.setStatus("accepted");
                // Saved and queued for sync first, so the badge recount broadcast below sees the
                // pending change.
                SyncablesDaoUtil.updateAndSync(databaseHelper.getBookingsDao(), booking, getActivity());
                AppUtils.broadcastPendingSyncable(getActivity(), booking);
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(
                        new Intent("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT"));
                // Shown as confirmed locally without waiting for the sync to answer.
                updateConversationStatus(booking, null, BOOKING_STATUS.CONFIRMED, conversation);
                updateViews(getView());
                AppUtils.trackEvent(getString(R.string.event_booking_conf_ui));
                // Returns instead of break, since no screen is started for an accept.
                return;
            case R.id.action_reject_booking:
            case R.id.action_reject_enquiry:
                intent = new Intent(getActivity(), RejectBookingActivity.class);
                intent.putExtra(EXTRA_BOOKING, (Parcelable) booking);
                intent.putExtra(EXTRA_CONVERSATION, (Parcelable) conversation);
                intent.putExtra(RejectBookingActivity.EXTRA_FROM_LINK, fromLink);
                // The rejection result comes back as REQUEST_REJECT to onActivityResult.
                getActivity().startActivityForResult(intent, REQUEST_REJECT);
                return;
            case R.id.action_offer_alternative:
                offerAlternative();
                return;
            // The three link cases break to the shared startActivity call; they need no result.
            case R.id.booking_note_link:
                intent = new Intent(getActivity(), NotesActivity.class);
                intent.putExtra(EXTRA_BOOKING, (Parcelable) booking);
                intent.putExtra(EXTRA_PROPERTY, (Parcelable) property);
                intent.putExtra(EXTRA_TIS, (Parcelable) tis);
                break;
            case R.id.booking_guest_link:
                intent = new Intent(getActivity(), WhatGuestKnowsActivity.class);
                // Only a sheet's presence makes it the guest's contact details
                if (tis != null) {
                    intent.putExtra(EXTRA_TIS, (Parcelable) tis);
                }
                intent.putExtra(EXTRA_USER, (Parcelable) user);
                intent.putExtra(EXTRA_PROPERTY, (Parcelable) property);
                break;
            case R.id.booking_cancellation_policy:
                intent = new Intent(getActivity(), CancellationPolicyActivity.class);
                // Only the policy's name is passed; the policy screen reads the rest itself.
                intent.putExtra(CancellationPolicyFragment.EXTRA_CANCELLATION_POLICY, cancellationPolicy.getName());
                break;
            // Catches both the message link and the message-guest action, which open the same
            // screen.
            default:
                intent = new Intent(getActivity(), MessageGuestActivity.class);
                intent.putExtra(EXTRA_CONVERSATION, (Parcelable) conversation);
                intent.putExtra(EXTRA_USER, (Parcelable) user);
                break;
        }
        startActivity(intent);
    }

    /**
     * Gives the stored copy matching the entity's server id, or the passed entity itself when it
     * is null or not stored yet, so an unsynced argument still shows.
     */
    private static <T extends SyncableEntity> T reload(Dao<T, Long> dao, T entity) throws SQLException {
        final T stored = entity == null ? null : SyncablesDaoUtil.getEntityById(dao, entity.getServerId());
        return stored != null ? stored : entity;
    }

    /**
     * Reads the stored conversation, booking or booking message and tenant sheet again, the
     * booking's cancellation policy, and the conversation's messages, oldest first. The booking
     * message's own text is one of them.
     */
    final class DetailsLoadTask extends AsyncTaskCallbacks<Void, List<MessageUIData>> {
        /**
         * Snapshots of the fragment's state, taken when the task is built on the main thread, so
         * the background read never touches fields the UI may change.
         */
        Conversation conversation = BookingFragment.this.conversation;
        Booking booking = BookingFragment.this.booking;
        BookingMessage bookingMessage = BookingFragment.this.bookingMessage;
        TenantInfoSheet tis = BookingFragment.this.tis;
        /**
         * Starts null and is set only when the booking names a policy that is stored.
         */
        CancellationPolicy cancellationPolicy;

        DetailsLoadTask() {
            // The fragment hears completion; loadDetails and onDestroy detach it again.
            setListener(BookingFragment.this);
        }

        @Override
        protected List<MessageUIData> doInBackground(Void... params) {
            try {
                conversation = reload(databaseHelper.getConversationsDao(), conversation);
                booking = reload(databaseHelper.getBookingsDao(), booking);
                bookingMessage = reload(databaseHelper.getBookingMessagesDao(), bookingMessage);
                // A sheet given in the arguments is kept; one is looked up only for a booking that
                // came without it.
                if (booking != null && tis == null) {
                    tis = TenantInfoSheetsDaoUtil.getTenantInfoSheetForBooking(
                            databaseHelper.getTenantInfoSheetsDao(), booking.getServerId());
                }
                if (booking != null && booking.getCancellationPolicy() != null) {
                    cancellationPolicy = CancellationPoliciesDaoUtil.getCancellationPolicy(
                            databaseHelper.getCancellationPoliciesDao(), booking.getCancellationPolicy());
                }
                final List<MessageUIData> rows = new ArrayList<MessageUIData>();
                // Read by the conversation's server id, so the conversation must not be null here.
                for (final Message message : MessagesDaoUtil.getMessagesForConversation(
                        databaseHelper.getMessagesDao(), conversation.getServerId())) {
                    rows.add(new MessageUIData(message, null, user, tis, null));
                }
                if (bookingMessage != null) {
                    // The enquiry's own text becomes one more row, placed among the others by the
                    // sort.
                    rows.add(new MessageUIData(null, bookingMessage, user, tis, null));
                }
                // Ordered by MessageUIData's own comparison.
                Collections.sort(rows);
                return rows;
            } catch (SQLException e) {
                // Null tells onAsyncTaskCompleted to keep the current state.
                return null;
            }
        }
    }
}
