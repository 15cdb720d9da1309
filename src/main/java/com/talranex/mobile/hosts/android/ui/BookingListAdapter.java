/*
 * Feeds a ListView of booking, enquiry, message and review rows, where each row is a two-page
 * ViewPager: page 1 shows the row summary and page 0, reached by swiping, holds the action buttons
 * for the row's kind and status. getView builds or recycles the pager and restores which rows are
 * swiped open from expandedPositions. It then fills the summary and wires buttons through
 * setupPageActions and the listener factories. Actions save entities through SyncablesDaoUtil,
 * adjust unread counters in ConversationsDaoUtil, broadcast a badge recount, and collapse the row
 * with HeightAnimation before removeItem drops it from bookings. Availability of plain enquiries
 * is cached in pendingEnquiries, filled from PropertyBookedLoader callbacks and read back by
 * getBookedState.
 */
package com.talranex.mobile.hosts.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.AlternativeOfferActivity;
import com.talranex.mobile.hosts.android.activities.BookingDetailsActivity;
import com.talranex.mobile.hosts.android.activities.MessageGuestActivity;
import com.talranex.mobile.hosts.android.activities.RejectBookingActivity;
import com.talranex.mobile.hosts.android.activities.RejectEnquiryActivity;
import com.talranex.mobile.hosts.android.database.ConversationsDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.BookingUIData;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Conversation.BOOKING_STATUS;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.Review;
import com.talranex.mobile.hosts.android.representations.SyncableEntity;
import com.talranex.mobile.hosts.android.representations.Translation;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.PrefsStore;
import com.talranex.mobile.hosts.android.util.TranslationFetcher;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks.AsyncTaskListener;
import com.talranex.mobile.hosts.android.util.async.PropertyBookedLoader;
import com.talranex.mobile.hosts.android.util.async.PropertyBookedLoader.PropertyBookedResult;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.talranex.mobile.hosts.android.representations.Conversation.BOOKING_STATUS.CANCELLED;
import static com.talranex.mobile.hosts.android.representations.Conversation.BOOKING_STATUS.CONFIRMED;
import static com.talranex.mobile.hosts.android.representations.Conversation.BOOKING_STATUS.ENQ_ALT;
import static com.talranex.mobile.hosts.android.representations.Conversation.BOOKING_STATUS.ENQ_CONF;
import static com.talranex.mobile.hosts.android.representations.Conversation.BOOKING_STATUS.ENQ_DENIED;
import static com.talranex.mobile.hosts.android.representations.Conversation.BOOKING_STATUS.ENQ_NEW;
import static com.talranex.mobile.hosts.android.representations.Conversation.BOOKING_STATUS.NEW;
import static com.talranex.mobile.hosts.android.representations.Conversation.CONVERSATION_STATUS.ENQ_EXPRESS_DECLINED;
import static com.talranex.mobile.hosts.android.util.AppUtils.createUtcCalendar;
import static com.talranex.mobile.hosts.android.util.AppUtils.executeAsyncTask;
import static com.talranex.mobile.hosts.android.util.AppUtils.formatPrice;
import static com.talranex.mobile.hosts.android.util.AppUtils.showAlertRes;
import static com.talranex.mobile.hosts.android.util.DateFormatter.formatRelativeTime;
import static java.lang.Math.max;

/**
 * Implements AsyncTaskListener so the adapter itself can receive PropertyBookedLoader results for
 * loaders started when a plain enquiry row is swiped to its action page.
 */
public class BookingListAdapter extends BaseAdapter implements AsyncTaskListener {
    private static final String TAG = BookingListAdapter.class.getSimpleName();

    /**
     * Backing rows, assigned from outside. getCount treats null as an empty list, but
     * getBookingData and removeItem index it directly, so it has to be set before any row is
     * requested or removed.
     */
    public List<BookingUIData> bookings;

    /**
     * Optional. When null, removals skip the collapse animation, the pager does not block list
     * touch interception, and the translation callback does no refresh.
     */
    public ListView listView;

    /**
     * Hosts startActivityForResult for the reject, alternative-offer and reject-enquiry screens,
     * with the row position as request code so a result can be traced to its row; it has to be set
     * before any of those buttons is tapped.
     */
    public Fragment fragment;

    /**
     * Positions whose pager currently shows page 0, the actions. The state is kept here rather
     * than in the views because rows are recycled: getView reads it to put a reused pager on the
     * right page, and removeItem shifts entries down when a row above them goes.
     */
    public HashSet<Integer> expandedPositions = new HashSet<>(4);

    /**
     * Availability results for single-booking enquiries, matched in getBookedState by property id
     * plus exact check-in and check-out dates; this class only appends to it.
     */
    List<PropertyBookedResult> pendingEnquiries = new ArrayList<>(4);

    /**
     * Server id of a message or review mapped to the UTC time in milliseconds of its last
     * translation request, so getView sends at most one request per item within any 5000 ms
     * window.
     */
    private LongSparseArray<Long> messageTranslationRequests = new LongSparseArray<>();
    private LongSparseArray<Long> reviewTranslationRequests = new LongSparseArray<>();

    /**
     * Fallback width for page sizing in getView: a measured page width above it, or of at most 1
     * px, is replaced by it.
     */
    private int screenWidth = 0;

    /**
     * Layout ids for page 0 (booking or express actions) and page 1 (booking or message row);
     * BookingPagerAdapter.getOrCreatePage picks among these four per row.
     */
    private int bookingActionsLayout;

    private int expressActionsLayout;

    private int bookingInListLayout;

    private int messageInListLayout;

    private LayoutInflater inflater;

    private Locale locale;

    /**
     * Shared with the owner and read on every getView, so a change shows once the list is redrawn.
     */
    private AtomicBoolean showPropertyName;

    DatabaseHelper databaseHelper;

    private AppUser appUser;

    /**
     * Row layout that must contain the ViewPager with id view_pager.
     */
    private int pageLayoutRes;

    /**
     * Pixels added to each side of the flag's hit rectangle by the touch delegate set in getView.
     */
    private int flagPadding;

    @Override
    public Object getItem(int position) {
        return getBookingData(position);
    }

    @Override
    public void onAsyncTaskCancelled(Object result) { /* nothing */ }

    @Override
    public void onAsyncTaskCompleted(Object result) {
        // Receives results of loaders started from onPageSelected. The result is only cached, with
        // no redraw, and addPendingEnquiry drops a null result.
        addPendingEnquiry((PropertyBookedResult)result);
    }

    /**
     * The four layout ids are handed to BookingPagerAdapter when it inflates pages. The current
     * user is read once here and later decides whether message and review snippets show original
     * or translated text.
     */
    public BookingListAdapter(Context c,
                              int bookingActionsLayout,
                              int bookingInListLayout,
                              int messageInListLayout,
                              int expressActionsLayout,
                              Locale locale,
                              AtomicBoolean showPropertyName,
                              DatabaseHelper databaseHelper) {
        inflater = LayoutInflater.from(c);
        pageLayoutRes = R.layout.view_pager;
        this.bookingActionsLayout = bookingActionsLayout;
        this.expressActionsLayout = expressActionsLayout;
        this.bookingInListLayout = bookingInListLayout;
        this.messageInListLayout = messageInListLayout;
        this.locale = locale;
        this.showPropertyName = showPropertyName;
        this.databaseHelper = databaseHelper;
        appUser = AppUtils.getCurrentUser(c);
        // Read once as pixels; used as the touch-delegate padding for every row.
        flagPadding = c.getResources().getDimensionPixelSize(R.dimen.flagged_extra);

        // Element 0 of the size array is kept as the width fallback used when sizing pages.
        screenWidth = AppUtils.getScreenSize(c)[0];
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 for any message or review, 3 for any express enquiry, otherwise 1 unless the
        // status is CANCELLED, which gives 2. Example: a plain booking in NEW is 1 and the same
        // booking in CANCELLED is 2. Recycled views are handed back only to rows of the same type,
        // and getView reuses a convertView's existing pages without rebuilding them, so the type
        // decides which page layouts a row can receive.
        BookingUIData data = getBookingData(position);
        return data.isMessage() || data.isReview() ? 0 :
            data.isExpressEnquiry() ? 3 : (data.getStatus() != CANCELLED ? 1 : 2);
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four values 0 to 3 returned by getItemViewType.
        return 4;
    }

    /**
     * Works in a fixed order: schedule translations, create or recycle the pager, attach page
     * listeners, restore the open page, fill the summary, and size both pages last. The
     * page-change listener has to be attached before setCurrentItem is called further down,
     * because the page switch is what runs onPageSelected.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final BookingUIData data = getBookingData(position);
        final Context context = inflater.getContext();
        final boolean isMessage = data.isMessage();
        final boolean isReview = data.isReview();
        Resources res = context.getResources();
        final BOOKING_STATUS status = data.getStatus();

        if (isMessage || isReview) {
            Message m = data.getMessage();
            Review r = data.getReview();

            // prefetch translation for visible messages / reviews
            if (m != null && m.getTranslation() == null && m.shouldTranslate()) {
                // Only an untranslated message that shouldTranslate approves gets here; the
                // throttle then keeps it out of the fetch if it was requested under 5000 ms ago.
                // Example: requested at 10000 ms and shown again at 12000 ms gives 2000, so m is
                // nulled; shown at 16000 ms gives 6000, so the old entry is dropped and a new
                // request goes out.
                if (messageTranslationRequests.indexOfKey(m.getServerId()) >= 0) {
                    // prevent translation requests from spamming
                    if (createUtcCalendar().getTimeInMillis() -
                            messageTranslationRequests.get(m.getServerId()) < 5000) {
                        m = null;
                    } else {
                        messageTranslationRequests.remove(m.getServerId());
                    }
                }
            } else {
                // Already translated or not to be translated, so nothing to fetch.
                m = null;
            }

            // Reviews use the same 5000 ms throttle, but without a shouldTranslate check: any
            // review lacking a translation qualifies.
            if (r != null && r.getTranslation() == null) {
                if (reviewTranslationRequests.indexOfKey(r.getServerId()) >= 0) {
                    // prevent translation requests from spamming
                    if (createUtcCalendar().getTimeInMillis() -
                            reviewTranslationRequests.get(r.getServerId()) < 5000) {
                        r = null;
                    } else {
                        reviewTranslationRequests.remove(r.getServerId());
                    }
                }
            } else {
                r = null;
            }

            // One fetch covers whichever of the message and review survived the checks. The
            // timestamps are stored before the request, so rows redrawn while it is running are
            // throttled.
            if (m != null || r != null) {
                if (m != null) {
                    messageTranslationRequests.append(m.getServerId(), createUtcCalendar().getTimeInMillis());
                }
                if (r != null) {
                    reviewTranslationRequests.append(r.getServerId(), createUtcCalendar().getTimeInMillis());
                }
                // On completion the list is redrawn so the rows run getView again; without an
                // attached ListView nothing is redrawn.
                TranslationFetcher.fetchTranslations(context, new TranslationFetcher.Callback() {
                    @Override
                    public void onComplete() {
                        if (listView != null) {
                            notifyDataSetChanged();
                        }
                    }
                }, m, r);
            }
        }

        ViewPager pager;
        ViewHolder holder;

        if (convertView == null) {
            // New row: both pages are created now so the holder lookups below can find their views
            // inside the pager.
            convertView = inflater.inflate(pageLayoutRes, parent, false);
            pager = (ViewPager) convertView.findViewById(R.id.view_pager);

            BookingPagerAdapter adapter = new BookingPagerAdapter(isMessage, isReview, data.isExpressEnquiry());

            // Messages, reviews and cancelled bookings get a preset page 0 that getOrCreatePage
            // returns instead of inflating an action layout.
            if (isMessage || isReview) {
                adapter.addFirstPage(inflater.inflate(R.layout.layout_booking_actions_message_transparent, pager, false));
            } else if (status == CANCELLED) {
                adapter.addFirstPage(inflater.inflate(R.layout.layout_booking_actions_accepted_transparent, pager, false));
            }

            // create both pages up front
            adapter.getOrCreatePage(pager, 0);
            // Creating page 0 before page 1 leaves them as pager children 0 and 1, which the
            // sizing code at the end of getView reads by index; setAdapter then finds both pages
            // already cached.
            adapter.getOrCreatePage(pager, 1);
            pager.setAdapter(adapter);

            // The lookups search the whole pager, so a view may live on either page.
            holder = new ViewHolder();
            holder.image = (ImageView) pager.findViewById(R.id.booking_img);
            holder.userName = (TextView) pager.findViewById(R.id.booking_user_name);
            holder.money = (TextView) pager.findViewById(R.id.booking_money);
            holder.note = (ImageView) pager.findViewById(R.id.booking_note);
            // for a message or review, show the message or review snippet instead
            if (isMessage || isReview) {
                // The same holder field points at the message snippet view for messages and
                // reviews, and at the property name view for bookings.
                holder.propertyOrMessageStart = (TextView) pager.findViewById(R.id.booking_msg_start);
            } else {
                holder.propertyOrMessageStart = (TextView) pager.findViewById(R.id.booking_prop_name);
            }
            holder.checkInDay = (TextView) pager.findViewById(R.id.booking_checkin_day);
            holder.checkInYear = (TextView) pager.findViewById(R.id.booking_checkin_year);
            holder.checkOutDay = (TextView) pager.findViewById(R.id.booking_checkout_day);
            holder.checkOutYear = (TextView) pager.findViewById(R.id.booking_checkout_year);
            holder.nights = (TextView) pager.findViewById(R.id.booking_nights);
            holder.guests = (TextView) pager.findViewById(R.id.booking_guests);
            holder.smallDetails = (TextView) pager.findViewById(R.id.booking_small_details);
            holder.confirmTimeRemaining = (TextView) pager.findViewById(R.id.booking_conf_time_remaining);

            holder.flag = (ImageView) pager.findViewById(R.id.flagged);
            holder.inListHolder = pager.findViewById(R.id.booking_in_list_holder);

            // The holder is stored on the pager, not on the row root, and the recycle branch reads
            // it back from the same place.
            pager.setTag(holder);

            TypefaceUtils.applyFonts(inflater.getContext(), pager);
        } else {
            // Recycled row: pages and holder are reused as built for the earlier row of the same
            // view type.
            pager = (ViewPager) convertView.findViewById(R.id.view_pager);
            holder = (ViewHolder)pager.getTag();
            // clear old touch delegate
            holder.inListHolder.setTouchDelegate(null);
        }

        // The delegate is set in a posted runnable so it runs after layout, when getHitRect
        // returns the flag's placed bounds. Each side grows by flagPadding, clamped at zero so a
        // negative dimension cannot shrink the area. Example: a 40 by 40 px flag with flagPadding
        // 12 gets a 64 by 64 px touch area.
        final View listHolder = holder.inListHolder;
        final ImageView flag = holder.flag;
        // resize the flagged area so it's easier to hit
        listHolder.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                flag.getHitRect(r);
                r.top -= max(0, flagPadding);
                r.bottom += max(0, flagPadding);
                r.left -= max(0, flagPadding);
                r.right += max(0, flagPadding);
                listHolder.setTouchDelegate(new TouchDelegate(r, flag));
            }
        });

        // Final copies so the anonymous listener can reach this binding's pager and holder.
        final ViewPager currentPager = pager;
        final ViewHolder currentHolder = holder;
        // setOnPageChangeListener replaces the listener from the row's previous binding, so
        // callbacks act on the current data and position.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Last scroll state seen, used to detect moves out of and back into idle.
            private int scrollState = ViewPager.SCROLL_STATE_IDLE;

            @Override
            public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                // Page 0 is the action page. For a plain new enquiry whose availability is still
                // unknown, a PropertyBookedLoader is started with this adapter as listener, and
                // its result reaches pendingEnquiries through onAsyncTaskCompleted, ready for the
                // accept button.
                if (page == 0) {
                    if (!isMessage && !isReview && (data.getStatus() == ENQ_NEW)) {
                        Property property = data.getProperty();
                        Boolean isBooked = getBookedState(data);
                        if (isBooked == null) {
                            if (property.isMultipleBookingsAllowed()) {
                                pendingEnquiries.add(new PropertyBookedResult(property.getServerId(), false, data.getCheckInDate(), data.getCheckOutDate()));
                            } else {
                                PropertyBookedLoader propertyBookedLoader =
                                        new PropertyBookedLoader(context, property.getServerId(), data.getCheckInDate(), data.getCheckOutDate(), BookingListAdapter.this);
                                AppUtils.executeAsyncTask(propertyBookedLoader, new Void[0]);
                            }
                        }
                    }
                    // Recording the position lets a recycled view come back on page 0; the buttons
                    // are wired only once the page is actually shown.
                    expandedPositions.add(position);
                    setupPageActions(currentPager, currentHolder, isMessage || isReview, data, context, status, position);
                } else {
                    // Back on the summary page, a tap on the row opens the details screen instead
                    // of flipping pages.
                    expandedPositions.remove(position);
                    currentHolder.inListHolder.setOnClickListener(detailsListener(context, data));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When the pager starts being dragged from rest, the ListView is told not to
                // intercept touches so a horizontal swipe is not taken over as a vertical scroll;
                // interception is allowed again once the pager settles back to idle.
                if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING && listView != null) {
                        listView.requestDisallowInterceptTouchEvent(true);
                    }
                } else {
                    if (state == ViewPager.SCROLL_STATE_IDLE && listView != null) {
                        listView.requestDisallowInterceptTouchEvent(false);
                    }
                }

                scrollState = state;
            }
        });

        // setCurrentItem runs onPageSelected only when the page actually changes. A pager already
        // on page 0 therefore needs setupPageActions called directly, while one on page 1 is moved
        // and gets its buttons through the listener.
        if (expandedPositions.contains(position)) {
            // edge case: listView is reusing an old view but its pager is put on the second page
            if (pager.getCurrentItem() == 0) {
                // fill action buttons
                setupPageActions(pager, holder, isMessage || isReview, data, context, status, position);
            } else {
                // on second page
                pager.setCurrentItem(0, false);
            }
        } else {
            // show the second page and open the details on click
            pager.setCurrentItem(1, false);
            // Set here as well, since setCurrentItem(1) runs no onPageSelected when the pager
            // already sits on page 1.
            holder.inListHolder.setOnClickListener(detailsListener(context, data));
        }

        // flag
        if (data.getConversation().isFlagged())
            holder.flag.setImageResource(R.drawable.flag_active);
        else
            holder.flag.setImageResource(R.drawable.flag_inactive);

        // Toggles the flag on this row's conversation, stores it locally without a sync, and
        // redraws so the icon set above shows the new state.
        holder.flag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Conversation conversation = data.getConversation();
                conversation.setFlagged(!conversation.isFlagged());

                SyncablesDaoUtil.updateWithoutSync(databaseHelper.getConversationsDao(), conversation, context);
                notifyDataSetChanged();
            }
        });

        // Unread rows get their own background; it is set both ways because the view may be
        // recycled from a row in the other state.
        if (data.isMessageRead()) {
            AppUtils.applyBackground(res, holder.inListHolder, R.drawable.list_item_bg);
        } else {
            AppUtils.applyBackground(res, holder.inListHolder, R.drawable.list_item_unread_bg);
        }

        // A recycled row may still show a note icon, so it is hidden explicitly when this row has
        // no note.
        if (data.hasNote()) {
            holder.note.setVisibility(View.VISIBLE);
        } else if (holder.note != null) {
            holder.note.setVisibility(View.GONE);
        }

        // Messages and reviews show an envelope, open when read and closed when unread, coloured
        // by the booking status: green for CONFIRMED or NEW, black for CANCELLED, EXPIRED,
        // ENQ_DENIED or REJECTED, blue for the rest.
        if (isMessage || isReview) {
            if (data.isMessageRead()) {
                switch (status) {
                    case CONFIRMED:
                    case NEW:
                        holder.image.setImageResource(R.drawable.envelope_open_green);
                        break;
                    case CANCELLED:
                    case EXPIRED:
                    case ENQ_DENIED:
                    case REJECTED:
                        holder.image.setImageResource(R.drawable.envelope_open_black);
                        break;
                    default:
                        holder.image.setImageResource(R.drawable.envelope_open_blue);
                        break;
                }
            } else {
                switch (status) {
                    case CONFIRMED:
                    case NEW:
                        holder.image.setImageResource(R.drawable.envelope_closed_green);
                        break;
                    case CANCELLED:
                    case EXPIRED:
                    case ENQ_DENIED:
                    case REJECTED:
                        holder.image.setImageResource(R.drawable.envelope_closed_black);
                        break;
                    default:
                        holder.image.setImageResource(R.drawable.envelope_closed_blue);
                        break;
                }
            }
        } else {
            // Booking rows show a house or calendar icon by status; NEW bookings and express new
            // enquiries take icon and countdown text from updateCountdown instead.
            switch (status) {
                case CONFIRMED:
                    holder.image.setImageResource(R.drawable.house_green);
                    break;
                case NEW:
                    updateCountdown(context, holder, data, (int)data.getMinutesToConfirm());
                    break;
                case CANCELLED:
                case REJECTED:
                    holder.image.setImageResource(R.drawable.house_black);
                    break;
                case EXPIRED:
                    holder.image.setImageResource(R.drawable.house_black_question);
                    break;
                case ENQ_NEW:
                    if (data.isExpressEnquiry()) {
                        updateCountdown(context, holder, data, (int) data.getMinutesToConfirm());
                    } else {
                        holder.image.setImageResource(R.drawable.calendar_small_question);
                    }
                    break;
                case ENQ_CONF:
                case ENQ_ALT:
                    holder.image.setImageResource(R.drawable.calendar_small);
                    break;
                default:
                    holder.image.setImageResource(R.drawable.x_black);
                    break;
            }
        }

        holder.userName.setText(data.getBookersName());
        if (isMessage || isReview) {
            if (isMessage) {
                holder.money.setText(context.getString(R.string.dash) + context.getString(R.string.message_list_suffix));

                // The snippet shows the original body when the user speaks the original language,
                // else the translation when its language is spoken, else the original again.
                // Example: original German, translation English, user speaks only English, so the
                // translation is shown.
                String body = null;

                if (data.getMessage().getTranslation() != null) {
                    Translation t = data.getMessage().getTranslation();
                    if (t.getOriginalLanguage() != null) {
                        if (appUser.isLangSpoken(t.getOriginalLanguage())) {
                            body = data.getMessage().getBodyForRecipient();
                        }
                    }

                    if (body == null) {
                        if (appUser.isLangSpoken(t.getTranslatedLanguage())) {
                            body = data.getMessage().getTranslation().getTranslatedText();
                        } else {
                            body = data.getMessage().getBodyForRecipient();
                        }
                    }
                } else {
                    body = data.getMessage().getBodyForRecipient();
                }

                // Newlines and asterisks become spaces so the snippet stays on one line; for
                // example "Hi*" followed by a newline and "there" becomes "Hi" plus two spaces
                // plus "there".
                holder.propertyOrMessageStart.setText(body.replaceAll("[\n*]", " "));
            } else {
                holder.money.setText(context.getString(R.string.dash) + context.getString(R.string.review_list_suffix));

                // Reviews follow the same language choice, with getBody as the original text.
                String body = null;

                if (data.getReview().getTranslation() != null) {
                    Translation t = data.getReview().getTranslation();
                    if (t.getOriginalLanguage() != null) {
                        if (appUser.isLangSpoken(t.getOriginalLanguage())) {
                            body = data.getReview().getBody();
                        }
                    }

                    if (body == null) {
                        if (appUser.isLangSpoken(t.getTranslatedLanguage())) {
                            body = data.getReview().getTranslation().getTranslatedText();
                        } else {
                            body = data.getReview().getBody();
                        }
                    }
                } else {
                    body = data.getReview().getBody();
                }

                holder.propertyOrMessageStart.setText(body.replaceAll("[\n*]", " "));
            }
        } else {
            // The amount is shown only when positive; zero or a negative amount hides the field.
            double money = data.getMoney();
            if (money > 0) {
                holder.money.setVisibility(View.VISIBLE);
                holder.money.setText(context.getString(R.string.dash) + formatPrice(money, data.getCurrency()));
            } else {
                holder.money.setVisibility(View.GONE);
            }

            if (showPropertyName.get()) {
                holder.propertyOrMessageStart.setVisibility(View.VISIBLE);
                holder.propertyOrMessageStart.setText(data.getPropertyName());
            } else {
                holder.propertyOrMessageStart.setVisibility(View.GONE);
            }
            // The added spaces separate the adjacent day and year texts. The check-in year is
            // hidden when both dates fall in the same year, while the check-out year is always
            // shown.
            holder.checkInDay.setText(data.getCheckInDay(this.locale) + " ");
            if (data.isCheckInOutSameYear()) {
                holder.checkInYear.setVisibility(View.GONE);
            } else {
                holder.checkInYear.setVisibility(View.VISIBLE);
                holder.checkInYear.setText(data.getCheckInYear() + " ");
            }
            holder.checkOutDay.setText(" " + data.getCheckOutDay(this.locale) + " ");
            holder.checkOutYear.setText(data.getCheckOutYear());
            holder.nights.setText(data.getNumDays() + "");
            holder.guests.setText(data.getNumGuests() + "");
        }

        // Set for every row kind from the status and the whole minutes passed.
        holder.smallDetails.setText(formatRelativeTime(context, status, (int)data.getMinutesPassed()));

        // resize pager to match child views' sizes
        View childFirstPage = pager.getChildAt(0);
        View childSecondPage = pager.getChildAt(1);
        // Page 1 is measured first. Its width, replaced by screenWidth when above it or at most 1
        // px, is scaled by 0.84 and truncated to give page 0 its exact width. Example: measured
        // width 0 with screenWidth 1080 becomes 1080, then 907 because 907.2 is truncated.
        int widthSpec = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
        childSecondPage.measure(widthSpec, heightSpec);
        int pageWidth = childSecondPage.getMeasuredWidth();
        if (pageWidth > this.screenWidth || pageWidth <= 1)
            // clamp an out-of-range measured width to the screen width
            pageWidth = this.screenWidth;
        // compensate for BookingPagerAdapter.getPageWidth(0)
        pageWidth *= 0.84f;
        int firstPageWidthSpec = MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY);
        childFirstPage.measure(firstPageWidthSpec, heightSpec);
        int firstPageHeight = childFirstPage.getMeasuredHeight();
        int secondPageHeight = childSecondPage.getMeasuredHeight();
        ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
        ViewGroup.LayoutParams firstPageLayoutParams = childFirstPage.getLayoutParams();
        ViewGroup.LayoutParams secondPageLayoutParams = childSecondPage.getLayoutParams();

        // The pager and the shorter page both take the taller page's height, so the row keeps one
        // height while swiping. Example: page heights 180 and 120 set the pager and page 1 to 180.
        if (firstPageHeight > secondPageHeight) {
            layoutParams.height = firstPageHeight;
            secondPageLayoutParams.height = firstPageHeight;
            pager.getChildAt(1).setLayoutParams(secondPageLayoutParams);
        } else {
            layoutParams.height = secondPageHeight;
            firstPageLayoutParams.height = secondPageHeight;
            pager.getChildAt(0).setLayoutParams(firstPageLayoutParams);
        }

        pager.setLayoutParams(layoutParams);

        return convertView;
    }

    /**
     * The text colour is first reset to light grey because the holder may come from a row that was
     * red. Under 360 minutes the icon and text turn red, under 780 the icon is orange, otherwise
     * green; an express enquiry then overrides the icon with the calendar one.
     */
    private static void updateCountdown(Context context, ViewHolder holder, BookingUIData data, int minutesToConfirm) {
        holder.confirmTimeRemaining.setVisibility(View.VISIBLE);
        holder.confirmTimeRemaining.setTextColor(context.getResources().getColor(R.color.ht_grey_light));

        if (minutesToConfirm < 360) {
            // less than 6 hrs -> red
            holder.confirmTimeRemaining.setTextColor(context.getResources().getColor(R.color.ht_red));
            holder.image.setImageResource(R.drawable.house_red_question);
        } else if (minutesToConfirm < 780) {
            // 6-13 hrs -> orange
            holder.image.setImageResource(R.drawable.house_orange_question);
        } else {
            // 13 hrs or more -> green
            holder.image.setImageResource(R.drawable.house_green_question);
        }

        if (data.isExpressEnquiry()) {
            holder.image.setImageResource(R.drawable.calendar_small_question);
        }

        // Zero or less shows expired, 1 the singular minute string, 2 to 59 the minutes string, 60
        // to 119 the hour string with the leftover minutes (95 gives 35), and from 120 whole hours
        // by integer division (185 gives 3).
        if (minutesToConfirm <= 0) {
            holder.confirmTimeRemaining.setText(R.string.expired);
        } else if (minutesToConfirm < 60) {
            if (minutesToConfirm == 1) {
                holder.confirmTimeRemaining.setText(context.getString(R.string.minute_confirm));
            } else {
                holder.confirmTimeRemaining.setText(context.getString(R.string.minutes_confirm, minutesToConfirm));
            }
        } else if (minutesToConfirm < 120) {
            holder.confirmTimeRemaining.setText(context.getString(R.string.hour_confirm, minutesToConfirm - 60));
        } else {
            holder.confirmTimeRemaining.setText(context.getString(R.string.hours_confirm, minutesToConfirm / 60));
        }
    }

    /**
     * Wires page 0's buttons for the row's kind and status. Buttons are looked up by id in the
     * whole pager, so each page 0 layout must contain the ids its status case uses. A tap on the
     * row while the actions show flips back to the summary page.
     */
    private void setupPageActions(
            final ViewPager pager,
            ViewHolder holder,
            boolean isMessage,
            final BookingUIData data,
            final Context context,
            BOOKING_STATUS status,
            final int position) {
        holder.inListHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });

        // True for reviews too, because getView passes isMessage || isReview.
        if (isMessage) {
            pager.findViewById(R.id.action_message_guest).setOnClickListener(messageGuestListener(context, data));
            // Tolerates a message layout without the archive button.
            View archiveButton = pager.findViewById(R.id.action_archive_message);
            if (archiveButton != null) {
                archiveButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message message = data.getMessage();

                        if (message != null) {
                            // Archiving hides the message from the recipient and stores it locally
                            // without a sync. An unread message also lowers the unread counter
                            // picked by the booking status by one and triggers a badge recount.
                            message.setHiddenFromRecipient(true);
                            SyncablesDaoUtil.updateWithoutSync(databaseHelper.getMessagesDao(), message, context);

                            if (!data.isMessageRead()) {
                                switch (data.getStatus()) {
                                    case NEW:
                                        ConversationsDaoUtil.incrementUnreadNewBookings(-1);
                                        break;
                                    case CANCELLED:
                                    case EXPIRED:
                                    case REJECTED:
                                        ConversationsDaoUtil.incrementUnreadExpiredBookings(-1);
                                        break;
                                    case CONFIRMED:
                                        ConversationsDaoUtil.incrementUnreadConfirmedBookings(-1);
                                        break;
                                    case ENQ_DENIED:
                                        ConversationsDaoUtil.incrementUnreadDeniedEnquiries(-1);
                                        break;
                                    case ENQ_NEW:
                                        ConversationsDaoUtil.incrementUnreadNewEnquiries(-1);
                                        break;
                                    case ENQ_CONF:
                                    case ENQ_ALT:
                                        ConversationsDaoUtil.incrementUnreadConfirmedEnquiries(-1);
                                        break;
                                }

                                Intent intent = new Intent("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT");
                                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
                            }

                            // Uses the position captured when the buttons were wired.
                            animateRemove(position);

                            // The hide explanation appears while the stored value is 0 or less;
                            // setIntegerValue is then called on the same key.
                            int clicks = PrefsStore.getIntegerValue(context, "value_hide_message_shown");
                            if (clicks <= 0) {
                                showAlertRes(context, R.string.first_hide_title, R.string.first_hide_text);
                                PrefsStore.setIntegerValue(context, "value_hide_message_shown");
                            }
                        }
                    }
                });
            }
        } else {
            switch (status) {
                case NEW:
                    // NEW bookings: reject opens RejectBookingActivity for a result; accept marks
                    // the booking accepted, syncs it and removes the row.
                    pager.findViewById(R.id.action_reject_booking).setOnClickListener(rejectListener(context, data, position));
                    pager.findViewById(R.id.action_confirm_booking).setOnClickListener(acceptListener(context, data, position));
                    break;
                case ENQ_DENIED:
                case ENQ_CONF:
                case ENQ_ALT:
                    // Answered enquiries offer an alternative or a message to the guest.
                    pager.findViewById(R.id.action_offer_alternative).setOnClickListener(alternativeOfferListener(context, data, position));
                    pager.findViewById(R.id.action_message_guest).setOnClickListener(messageGuestListener(context, data));
                    break;
                case ENQ_NEW:
                    if (data.isExpressEnquiry()) {
                        // Express enquiries reuse the booking accept and reject listeners, which
                        // act on data.getBooking().
                        pager.findViewById(R.id.action_accept_enquiry).setOnClickListener(acceptListener(context, data, position));
                        pager.findViewById(R.id.action_reject_enquiry).setOnClickListener(rejectListener(context, data, position));
                        pager.findViewById(R.id.action_message_guest).setOnClickListener(messageGuestListener(context, data));
                    } else {
                        // A one-element array lets the listener refer to itself, so it can replay
                        // its own click once the availability check has finished.
                        final OnClickListener[] acceptEnquiryListener = new OnClickListener[1];
                        acceptEnquiryListener[0] = new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Three outcomes: accept at once when the property takes multiple
                                // bookings or is known to be free; offer an alternative after a
                                // confirm dialog when it is known to be booked; otherwise look
                                // availability up and replay the click.
                                Boolean isBooked = getBookedState(data);
                                if (data.getProperty().isMultipleBookingsAllowed() || (isBooked != null && !isBooked)) {
                                    BookingMessage bookingMessage = data.getBookingMessage();
                                    // The booking message is marked accepted. If the message is
                                    // still unread it is marked read and both are saved in one
                                    // updateAndSync call; otherwise only the booking message is
                                    // saved and synced.
                                    bookingMessage.setAcceptOrDeny("accept");

                                    Message message = null;
                                    if (!data.isMessageRead()) {
                                        message = data.getMessage();
                                        message.setUnread(false);
                                    }

                                    if (message == null) {
                                        SyncablesDaoUtil.updateAndSync(databaseHelper.getBookingMessagesDao(), bookingMessage, context);
                                    } else {
                                        SyncablesDaoUtil.updateAndSync(new Dao[]{databaseHelper.getBookingMessagesDao(),
                                                        databaseHelper.getMessagesDao()},
                                                new SyncableEntity[]{bookingMessage, message}, context);
                                    }
                                    // Lowers the new-enquiry unread counter by one, then
                                    // broadcasts a badge recount and removes the row.
                                    ConversationsDaoUtil.incrementUnreadNewEnquiries(-1);

                                    Intent intent = new Intent("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT");
                                    LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);

                                    animateRemove(position);

                                    AppUtils.trackEvent(context.getString(R.string.event_enq_acc_ui));
                                } else {
                                    if (isBooked != null && isBooked) {
                                        // Known booked: confirming opens the alternative-offer
                                        // screen for a result keyed by the row position, and an
                                        // unread message is marked read locally, without a sync.
                                        AppUtils.showConfirmDialog(
                                                context,
                                                context.getString(R.string.enquiry_booking_exists_title),
                                                context.getString(R.string.enquiry_booking_exists_text),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent(context, AlternativeOfferActivity.class);
                                                        intent.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTY", (Parcelable) data.getProperty());
                                                        intent.putExtra("com.talranex.mobile.hosts.android.extras.USER", (Parcelable) data.getUser());
                                                        intent.putExtra("com.talranex.mobile.hosts.android.extras.BOOKING", (Parcelable) data.getBooking());
                                                        intent.putExtra("com.talranex.mobile.hosts.android.extras.BOOKING_MESSAGE", (Parcelable) data.getBookingMessage());
                                                        intent.putExtra("com.talranex.mobile.hosts.android.extras.CONVERSATION", (Parcelable) data.getConversation());
                                                        fragment.getActivity().startActivityForResult(intent, position);
                                                        if (!data.isMessageRead()) {
                                                            Message message = data.getMessage();
                                                            message.setUnread(false);
                                                            SyncablesDaoUtil.updateWithoutSync(
                                                                    databaseHelper.getMessagesDao(), message, context);
                                                            notifyDataSetChanged();
                                                        }
                                                    }
                                                });
                                    } else {
                                        // Unknown: the loader result is cached, then the same
                                        // click is replayed so getBookedState now finds a match. A
                                        // null result is not cached and no replay happens.
                                        PropertyBookedLoader propertyBookedLoader =
                                                new PropertyBookedLoader(context, data.getProperty().getServerId(),
                                                        data.getCheckInDate(), data.getCheckOutDate(),
                                                        new AsyncTaskListener() {
                                                            @Override
                                                            public void onAsyncTaskCancelled(Object result) {
                                                                doNothing();
                                                            }

                                                            @Override
                                                            public void onAsyncTaskCompleted(Object result) {
                                                                PropertyBookedResult propertyBookedResult = (PropertyBookedResult) result;
                                                                addPendingEnquiry(propertyBookedResult);
                                                                if (propertyBookedResult != null) {
                                                                    acceptEnquiryListener[0].onClick(v);
                                                                }
                                                            }
                                                        });
                                        executeAsyncTask(propertyBookedLoader, new Void[0]);
                                    }
                                }
                            }
                        };

                        pager.findViewById(R.id.action_accept_enquiry).setOnClickListener(acceptEnquiryListener[0]);
                        // Opens RejectEnquiryActivity for a result keyed by the row position and
                        // marks an unread message read locally.
                        pager.findViewById(R.id.action_reject_enquiry).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(v.getContext(), RejectEnquiryActivity.class);
                                intent.putExtra("com.talranex.mobile.hosts.android.extras.BOOKING_MESSAGE", (Parcelable) data.getBookingMessage());
                                fragment.getActivity().startActivityForResult(intent, position);
                                if (!data.isMessageRead()) {
                                    Message message = data.getMessage();
                                    message.setUnread(false);
                                    SyncablesDaoUtil.updateWithoutSync(
                                            databaseHelper.getMessagesDao(), message, context);
                                    notifyDataSetChanged();
                                }
                            }
                        });
                        pager.findViewById(R.id.action_offer_alternative).setOnClickListener(alternativeOfferListener(context, data, position));
                    }
                    break;
                case CANCELLED:
                case CONFIRMED:
                    // The archive button is offered when the check-out date is before 24 hours
                    // from now in UTC, otherwise hidden. Example: check-out tomorrow at 12:00 and
                    // now 09:00 gives a cutoff of tomorrow 09:00, which is not after check-out, so
                    // no archive button.
                    Calendar oneDayAhead = createUtcCalendar();
                    oneDayAhead.add(Calendar.DAY_OF_YEAR, 1);
                    if (oneDayAhead.getTime().after(data.getCheckOutDate())) {
                        View archiveBooking = pager.findViewById(R.id.action_archive_booking);
                        archiveBooking.setVisibility(View.VISIBLE);
                        archiveBooking.setOnClickListener(archiveListener(context, data, position));
                    } else {
                        pager.findViewById(R.id.action_archive_booking).setVisibility(View.GONE);
                    }
                    pager.findViewById(R.id.action_message_guest).setOnClickListener(messageGuestListener(context, data));
                    break;
                case REJECTED:
                case EXPIRED:
                    pager.findViewById(R.id.action_message_guest).setOnClickListener(messageGuestListener(context, data));
                    // Same 24-hour test, but here it chooses between archive and offer
                    // alternative, leaving exactly one of them visible before the check below.
                    Calendar tomorrow = createUtcCalendar();
                    tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                    if (tomorrow.getTime().after(data.getCheckOutDate())) {
                        View archiveBooking = pager.findViewById(R.id.action_archive_booking);
                        archiveBooking.setVisibility(View.VISIBLE);
                        archiveBooking.setOnClickListener(archiveListener(context, data, position));

                        pager.findViewById(R.id.action_offer_alternative).setVisibility(View.GONE);
                    } else {
                        View offerAlternative = pager.findViewById(R.id.action_offer_alternative);
                        offerAlternative.setVisibility(View.VISIBLE);
                        offerAlternative.setOnClickListener(alternativeOfferListener(context, data, position));

                        pager.findViewById(R.id.action_archive_booking).setVisibility(View.GONE);
                    }

                    // This runs after the date check: a declined express enquiry hides the offer
                    // button that the date check may have shown.
                    if (data.getConversation().getConversationStatus() == ENQ_EXPRESS_DECLINED) {
                        pager.findViewById(R.id.action_offer_alternative).setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Opens the details screen with the booking and its tenant info sheet when a booking exists,
     * or the booking message otherwise, plus an extra that selects the messages view for message
     * and review rows and the details view for the rest.
     */
    private OnClickListener detailsListener(final Context context, final BookingUIData data) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BookingDetailsActivity.class);
                if (data.getBooking() != null) {
                    intent.putExtra("com.talranex.mobile.hosts.android.extras.BOOKING", (Parcelable) data.getBooking());
                    intent.putExtra("com.talranex.mobile.hosts.android.extras.TIS", (Parcelable) data.getTenantInfoSheet());
                } else {
                    intent.putExtra("com.talranex.mobile.hosts.android.extras.BOOKING_MESSAGE", (Parcelable) data.getBookingMessage());
                }
                intent.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTY", (Parcelable) data.getProperty());
                intent.putExtra("com.talranex.mobile.hosts.android.extras.USER", (Parcelable) data.getUser());
                intent.putExtra("com.talranex.mobile.hosts.android.extras.CONVERSATION", (Parcelable) data.getConversation());
                if (data.isMessage() || data.isReview()) {
                    intent.putExtra("com.talranex.mobile.hosts.android.Details.extra.view_messages", true);
                } else {
                    intent.putExtra("com.talranex.mobile.hosts.android.Details.extra.view_details", true);
                }
                context.startActivity(intent);

                // make message as read
                if (!data.isMessageRead()) {
                    Message message = data.getMessage();
                    message.setUnread(false);
                    SyncablesDaoUtil.updateWithoutSync(databaseHelper.getMessagesDao(), message, context);

                    BOOKING_STATUS status = data.getStatus();
                    if (status == CONFIRMED) {
                        ConversationsDaoUtil.incrementUnreadConfirmedBookings(-1);
                    } else if (status == NEW) {
                        ConversationsDaoUtil.incrementUnreadNewBookings(-1);
                    } else if (status == ENQ_NEW) {
                        ConversationsDaoUtil.incrementUnreadNewEnquiries(-1);
                    } else if (status == ENQ_CONF || status == ENQ_ALT) {
                        ConversationsDaoUtil.incrementUnreadConfirmedEnquiries(-1);
                    } else if (status == ENQ_DENIED) {
                        ConversationsDaoUtil.incrementUnreadDeniedEnquiries(-1);
                    } else {
                        ConversationsDaoUtil.incrementUnreadExpiredBookings(-1);
                    }

                    Intent recountIntent = new Intent("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT");
                    LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(recountIntent);
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Opens the guest conversation without expecting a result and leaves the read state unchanged.
     */
    private OnClickListener messageGuestListener(final Context context, final BookingUIData data) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MessageGuestActivity.class);
                intent.putExtra("com.talranex.mobile.hosts.android.extras.CONVERSATION", (Parcelable) data.getConversation());
                intent.putExtra("com.talranex.mobile.hosts.android.extras.USER", (Parcelable) data.getUser());
                context.startActivity(intent);
            }
        };
    }

    /**
     * Opens RejectBookingActivity for a result keyed by the row position and marks an unread
     * message read locally; the row stays until the list is updated from elsewhere.
     */
    private OnClickListener rejectListener(final Context context, final BookingUIData data, final int position) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), RejectBookingActivity.class);
                intent.putExtra("com.talranex.mobile.hosts.android.extras.BOOKING", (Parcelable) data.getBooking());
                intent.putExtra("com.talranex.mobile.hosts.android.extras.CONVERSATION", (Parcelable) data.getConversation());
                fragment.getActivity().startActivityForResult(intent, position);
                if (!data.isMessageRead()) {
                    Message message = data.getMessage();
                    message.setUnread(false);
                    SyncablesDaoUtil.updateWithoutSync(
                            databaseHelper.getMessagesDao(), message, context);
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Opens AlternativeOfferActivity for a result keyed by the row position with all row entities,
     * and marks an unread message read locally.
     */
    private OnClickListener alternativeOfferListener(final Context context, final BookingUIData data, final int position) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), AlternativeOfferActivity.class);
                intent.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTY", (Parcelable) data.getProperty());
                intent.putExtra("com.talranex.mobile.hosts.android.extras.USER", (Parcelable) data.getUser());
                intent.putExtra("com.talranex.mobile.hosts.android.extras.BOOKING", (Parcelable) data.getBooking());
                intent.putExtra("com.talranex.mobile.hosts.android.extras.BOOKING_MESSAGE", (Parcelable) data.getBookingMessage());
                intent.putExtra("com.talranex.mobile.hosts.android.extras.CONVERSATION", (Parcelable) data.getConversation());
                fragment.getActivity().startActivityForResult(intent, position);
                if (!data.isMessageRead()) {
                    Message message = data.getMessage();
                    message.setUnread(false);
                    SyncablesDaoUtil.updateWithoutSync(
                            databaseHelper.getMessagesDao(), message, context);
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Used for NEW bookings and express enquiries. Marks the booking accepted and syncs it,
     * together with the message when that was unread, then lowers the new-bookings unread counter,
     * broadcasts a recount and collapses the row.
     */
    private OnClickListener acceptListener(final Context context, final BookingUIData data, final int position) {
        return new OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                Booking booking = data.getBooking();
                booking.setStatus("accepted");

                Message message = null;
                if (!data.isMessageRead()) {
                    message = data.getMessage();
                    message.setUnread(false);
                }

                if (message == null) {
                    SyncablesDaoUtil.updateAndSync(databaseHelper.getBookingsDao(), booking, context);
                } else {
                    SyncablesDaoUtil.updateAndSync(new Dao[]{databaseHelper.getBookingsDao(),
                                    databaseHelper.getMessagesDao()},
                            new SyncableEntity[]{booking, message}, context);
                }
                ConversationsDaoUtil.incrementUnreadNewBookings(-1);

                Intent intent = new Intent("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT");
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);

                animateRemove(position);

                AppUtils.trackEvent(context.getString(R.string.event_booking_conf_ui));
            }
        };
    }

    /**
     * Archives the conversation locally without a sync and removes its booking row, plus the
     * matching message or review row when one is in the list.
     */
    private OnClickListener archiveListener(final Context context, final BookingUIData data, final int position) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                int secondPosition = -1;
                Conversation conversation = data.getConversation();

                if (conversation != null) {
                    conversation.setArchived(true);
                    SyncablesDaoUtil.updateWithoutSync(databaseHelper.getConversationsDao(), conversation, context);

                    long conversationId = conversation.getServerId();

                    // Starts at -1 when this row is unread and drops one more if the paired row is
                    // unread. Example: both unread gives -2; both read gives 0, so no counter
                    // changes and no broadcast is sent.
                    int unreadChange = data.isMessageRead() ? 0 : -1;

                    // Looks for the message or review row of the same conversation so both leave
                    // the list together. The tapped row is never type 0, because archive is wired
                    // only for booking rows, so it cannot match itself; the search stops at the
                    // first match.
                    for (int i = 0, count = getCount(); i < count; ++i) {
                        if (getItemViewType(i) == 0) {
                            BookingUIData d = getBookingData(i);
                            if (d.getConversation() != null && d.getConversation().getServerId() == conversationId) {
                                secondPosition = i;
                                if (!d.isMessageRead()) {
                                    unreadChange--;
                                }
                                break;
                            }
                        }
                    }

                    if (unreadChange != 0) {
                        switch (data.getStatus()) {
                            case NEW:
                                ConversationsDaoUtil.incrementUnreadNewBookings(unreadChange);
                                break;
                            case CANCELLED:
                            case EXPIRED:
                            case REJECTED:
                                ConversationsDaoUtil.incrementUnreadExpiredBookings(unreadChange);
                                break;
                            case CONFIRMED:
                                ConversationsDaoUtil.incrementUnreadConfirmedBookings(unreadChange);
                                break;
                            case ENQ_DENIED:
                                ConversationsDaoUtil.incrementUnreadDeniedEnquiries(unreadChange);
                                break;
                            case ENQ_NEW:
                                ConversationsDaoUtil.incrementUnreadNewEnquiries(unreadChange);
                                break;
                            case ENQ_CONF:
                            case ENQ_ALT:
                                ConversationsDaoUtil.incrementUnreadConfirmedEnquiries(unreadChange);
                                break;
                        }

                        Intent intent = new Intent("com.talranex.mobile.hosts.android.action.BADGE_RECOUNT");
                        LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
                    }

                    if (secondPosition >= 0) {
                        animateRemovePair(position, secondPosition);
                    } else {
                        animateRemove(position);
                    }

                    // Shown on every archive, with no stored counter as the hide hint has.
                    showAlertRes(context, R.string.first_archive_title, R.string.first_archive_text);
                }
            }
        };
    }

    /**
     * Each removal shifts later indices down, so whichever row goes second uses an index lowered
     * by one when the other row sat before it. B animates for 405 ms against A's 400 ms, so when
     * both are on screen A's end handler runs first.
     */
    private void animateRemovePair(final int positionA, final int positionB) {
        if (listView != null) {
            int first = listView.getFirstVisiblePosition();
            // The child index is list position minus the first visible position; getChildAt
            // returns null for rows not on screen, and those are removed without animation.
            View viewA = listView.getChildAt(positionA - first);
            final View viewB = listView.getChildAt(positionB - first);
            Animation animA;
            boolean hasA = false;

            if (viewA != null) {
                hasA = true;
                animA = new HeightAnimation(viewA, viewA.getHeight());
                animA.setDuration(400);
                animA.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        listView.requestDisallowInterceptTouchEvent(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When B is off screen it has already been removed synchronously below, so
                        // if it came before A, A has moved up one. Example: A is 7 and B is 3 off
                        // screen, so B goes at once and this handler removes 6.
                        if ((viewB == null || viewB.getVisibility() != View.VISIBLE) &&
                                positionB < positionA) {
                            removeItem(positionA - 1);
                        } else {
                            removeItem(positionA);
                        }
                        listView.requestDisallowInterceptTouchEvent(false);
                    }
                });

                viewA.startAnimation(animA);
            } else {
                removeItem(positionA);
            }

            if (viewB != null) {
                Animation animB = new HeightAnimation(viewB, viewB.getHeight());
                animB.setDuration(405);
                animB.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        listView.requestDisallowInterceptTouchEvent(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // A is gone by now, either removed at once or by its shorter animation; if
                        // it came before B, B is one lower. Example: A is 3 and B is 7, so 3 goes
                        // first, then 6.
                        removeItem(positionA < positionB ? positionB - 1 : positionB);
                        listView.requestDisallowInterceptTouchEvent(false);
                    }
                });

                viewB.startAnimation(animB);
            } else {
                // B off screen is removed now. If A was also off screen it is already gone, so B
                // shifts when it came after A; if A is still animating, B keeps its index and A's
                // end handler corrects for it.
                removeItem((!hasA && positionA < positionB) ? positionB - 1 : positionB);
            }

        } else {
            // No list: both rows go at once, A first, with B shifted down when it came after A.
            removeItem(positionA);
            if (positionA < positionB) {
                removeItem(positionB - 1);
            } else {
                removeItem(positionB);
            }
        }
    }

    /**
     * Collapses the row with a 400 ms HeightAnimation and removes it in the end handler; a row off
     * screen, or no ListView, is removed at once. The list may not intercept touches while the row
     * collapses.
     */
    public final void animateRemove(final int position) {
        if (listView != null) {
            int firstPosition = listView.getFirstVisiblePosition();
            int wantedChild = position - firstPosition;
            View itemView = listView.getChildAt(wantedChild);
            if (itemView != null) {
                Animation anim = new HeightAnimation(itemView, itemView.getHeight());
                anim.setDuration(400);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        listView.requestDisallowInterceptTouchEvent(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        removeItem(position);
                        listView.requestDisallowInterceptTouchEvent(false);
                    }
                });

                itemView.startAnimation(anim);
            } else {
                removeItem(position);
            }
        } else {
            removeItem(position);
        }
    }

    /**
     * Removes the row and moves each open position above it down by one. Example: open positions 2
     * and 5, removing 3 leaves 2 and 4. The loop bound uses the count after removal, which equals
     * the old last index.
     */
    public final synchronized void removeItem(final int position) {
        bookings.remove(position);
        expandedPositions.remove(position);
        for (int i = position + 1; i <= getCount(); i++) {
            if (expandedPositions.remove(i)) {
                expandedPositions.add(i - 1);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bookings != null ? bookings.size() : 0;
    }

    public final BookingUIData getBookingData(int position) {
        return bookings.get(position);
    }

    /**
     * Ids are positions, so a row's id changes after any removal before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Will modify a booking from the <code>bookings</code> list if the server ids match.
     *
     * @param booking the booking who's changes will be saved
     * @return true if the booking was found in the <code>bookings</code> list and updated, else false.
     */
    public final boolean updateBooking(Booking booking) {
        // Only the first row with the same booking server id is replaced and redrawn; rows without
        // a booking are skipped.
        if (bookings != null) {
            int size = bookings.size();
            long id = booking.getServerId();
            for (int i = 0; i < size; ++i) {
                Booking b = bookings.get(i).getBooking();
                if (b != null && b.getServerId() == id) {
                    bookings.get(i).setBooking(booking);
                    notifyDataSetChanged();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null results are ignored, so getBookedState keeps returning null for that stay and a later
     * check may start another loader.
     */
    public final void addPendingEnquiry(PropertyBookedResult newPendingEnquiry) {
        if (newPendingEnquiry != null) {
            pendingEnquiries.add(newPendingEnquiry);
        }
    }

    public static void doNothing() { /* nothing */ }

    /**
     * Three-way answer: false when availability does not matter (status other than ENQ_NEW, or a
     * property taking multiple bookings), the cached booked flag of a matching pending result, or
     * null when no result is known yet.
     */
    private Boolean getBookedState(BookingUIData data) {
        if (data.getStatus() == ENQ_NEW && !data.getProperty().isMultipleBookingsAllowed()) {
            long propertyId = data.getProperty().getServerId();
            Date checkInDate = data.getCheckInDate();
            Date checkOutDate = data.getCheckOutDate();
            for (PropertyBookedResult result : pendingEnquiries) {
                // Matches on the property and on both the check-in and the check-out date. Results
                // are searched in insertion order, so the first match wins even if a later result
                // for the same stay was added.
                if (result.propertyId == propertyId && (result.startDate.equals(checkInDate) && result.endDate.equals(checkOutDate))) {
                    return result.booked;
                }
            }
        } else {
            return false;
        }

        return null;
    }

    /**
     * Views of one row across both pages, found once per inflated pager and stored as the pager's
     * tag.
     */
    final class ViewHolder {
        ImageView image;
        TextView userName;
        TextView money;
        ImageView note;
        TextView propertyOrMessageStart;
        TextView checkInDay;
        TextView checkInYear;
        TextView checkOutDay;
        TextView checkOutYear;
        TextView nights;
        TextView guests;
        TextView smallDetails;
        TextView confirmTimeRemaining;
        ImageView flag;
        View inListHolder;
    }

    /**
     * Two pages per row. Page 0, the actions, takes 84% of the pager width, so part of the summary
     * page stays visible beside it; getView scales page 0's measured width by the same factor.
     * Views are kept in pages and created only once each.
     */
    final class BookingPagerAdapter extends PagerAdapter {
        private SparseArray<View> pages = new SparseArray<>(2);
        private boolean isMessage;
        private boolean isReview;
        private boolean isExpressEnquiry;

        public BookingPagerAdapter(boolean isMessage, boolean isReview, boolean isExpressEnquiry
        ) {
            this.isMessage = isMessage;
            this.isReview = isReview;
            this.isExpressEnquiry = isExpressEnquiry;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public float getPageWidth(int position) {
            return position == 0 ? 0.84f : 1f;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are their own keys, as getOrCreatePage returns the view itself.
            return view == (View) o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return getOrCreatePage(container, position);
        }

        /**
         * Presets page 0 so getOrCreatePage returns it instead of inflating an action layout; it
         * is attached to the pager only by that later call.
         */
        final void addFirstPage(View view) {
            pages.append(0, view);
            TypefaceUtils.applyFonts(view.getContext(), view);
        }

        /**
         * Position 0 holds the express or booking actions and position 1 the message or booking row.
         * A page cached by addFirstPage takes precedence over inflating.
         */
        public final View getOrCreatePage(ViewGroup container, int position) {
            View view = pages.get(position);
            if (view == null) {
                // Only positions 0 and 1 occur, since getCount is 2.
                int res = 0;
                switch (position) {
                    case 0:
                        res = isExpressEnquiry ? expressActionsLayout : bookingActionsLayout;
                        break;
                    case 1:
                        res = isMessage || isReview ? messageInListLayout : bookingInListLayout;
                        break;
                }

                view = inflater.inflate(res, container, false);
                TypefaceUtils.applyFonts(container.getContext(), view);
                pages.append(position, view);
                container.addView(view);
            } else {
                // A cached page is attached only when the pager has no first child, as for a
                // preset page 0 on its first request; on later calls, such as instantiateItem
                // after setAdapter, the page is already attached and returned unchanged.
                if (container.getChildAt(0) == null) {
                    // transparent page from recycled views
                    container.addView(view, 0);
                }
            }
            return view;
        }
    }

    /**
     * Shrinks a view's height from startHeight to 0 while fading it out. Example: startHeight 200
     * at interpolated time 0.25 gives 150 px and alpha 0.75.
     */
    final class HeightAnimation extends Animation {
        private int startHeight;
        private View view;

        public HeightAnimation(View view, int startHeight) {
            this.view = view;
            this.startHeight = startHeight;
        }

        @Override
        public boolean willChangeBounds() {
            // Reports a bounds change because the layout height is rewritten every frame.
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newHeight = (int) (startHeight * (1 - interpolatedTime));
            view.getLayoutParams().height = newHeight;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.setAlpha(1 - interpolatedTime);
            }
            view.requestLayout();

            // On the last frame the height and alpha are restored, so the view, which the list may
            // reuse for another row after removeItem, is not left collapsed or transparent.
            if (interpolatedTime >= 1.0) {
                view.getLayoutParams().height = startHeight;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    view.setAlpha(1);
                }
            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }
}
