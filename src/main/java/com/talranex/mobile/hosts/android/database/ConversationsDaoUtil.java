package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Conversation.BOOKING_STATUS;
import com.talranex.mobile.hosts.android.representations.Conversation.CONVERSATION_STATUS;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.Message.MESSAGE_TYPE;
import com.talranex.mobile.hosts.android.representations.Property;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Unread counters of the bookings and enquiries lists, one per category, as the main menu and the
 * tabs show them. A counter is -1 until its calculate pass has run: its getter gives 0 and
 * increments are ignored until then. A category counts the unread booking or enquiry item of each
 * listed conversation plus its unread last incoming message, as the list rows show them.
 */
public class ConversationsDaoUtil {

    private static long unreadNewBookings = -1L;
    private static long unreadConfirmedBookings = -1L;
    private static long unreadExpiredBookings = -1L;
    private static long unreadNewEnquiries = -1L;
    private static long unreadConfirmedEnquiries = -1L;
    private static long unreadDeniedEnquiries = -1L;

    /** New (unreplied) enquiries, read or not. */
    private static long newEnquiries = -1L;

    /** The counts without the message rows, for the push summary beside the unread messages. */
    private static long unreadNewBookingsWithoutMessages = -1L;
    private static long unreadNewEnquiriesWithoutMessages = -1L;
    private static long unreadNewExpressEnquiriesWithoutMessages = -1L;

    private static final List<BOOKING_STATUS> BOOKING_STATUSES = Arrays.asList(BOOKING_STATUS.NEW,
            BOOKING_STATUS.CONFIRMED, BOOKING_STATUS.CANCELLED, BOOKING_STATUS.EXPIRED, BOOKING_STATUS.REJECTED);

    public static synchronized int getUnreadNewBookings() {
        return (int) Math.max(unreadNewBookings, 0);
    }

    public static synchronized void incrementUnreadNewBookings(int number) {
        if (unreadNewBookings >= 0) {
            unreadNewBookings += number;
        }
    }

    public static synchronized int getUnreadConfirmedBookings() {
        return (int) Math.max(unreadConfirmedBookings, 0);
    }

    public static synchronized void incrementUnreadConfirmedBookings(int number) {
        if (unreadConfirmedBookings >= 0) {
            unreadConfirmedBookings += number;
        }
    }

    public static synchronized int getUnreadExpiredBookings() {
        return (int) Math.max(unreadExpiredBookings, 0);
    }

    public static synchronized void incrementUnreadExpiredBookings(int number) {
        if (unreadExpiredBookings >= 0) {
            unreadExpiredBookings += number;
        }
    }

    public static synchronized int getUnreadNewEnquiries() {
        return (int) Math.max(unreadNewEnquiries, 0);
    }

    public static synchronized void incrementUnreadNewEnquiries(int number) {
        if (unreadNewEnquiries >= 0) {
            unreadNewEnquiries += number;
        }
    }

    public static synchronized int getUnreadConfirmedEnquiries() {
        return (int) Math.max(unreadConfirmedEnquiries, 0);
    }

    public static synchronized void incrementUnreadConfirmedEnquiries(int number) {
        if (unreadConfirmedEnquiries >= 0) {
            unreadConfirmedEnquiries += number;
        }
    }

    public static synchronized int getUnreadDeniedEnquiries() {
        return (int) Math.max(unreadDeniedEnquiries, 0);
    }

    public static synchronized void incrementUnreadDeniedEnquiries(int number) {
        if (unreadDeniedEnquiries >= 0) {
            unreadDeniedEnquiries += number;
        }
    }

    public static synchronized int getNewEnquiries() {
        return (int) Math.max(newEnquiries, 0);
    }

    public static synchronized int getUnreadNewBookingsWithoutMessages() {
        return (int) Math.max(unreadNewBookingsWithoutMessages, 0);
    }

    public static synchronized int getUnreadNewEnquiriesWithoutMessages() {
        return (int) Math.max(unreadNewEnquiriesWithoutMessages, 0);
    }

    public static synchronized int getUnreadNewExpressEnquiriesWithoutMessages() {
        return (int) Math.max(unreadNewExpressEnquiriesWithoutMessages, 0);
    }

    public static void calculateUnreadNewBookings(final Dao<Conversation, Long> daoConversations, final Map<Long, Property> propertyMap,
            final Map<Long, Booking> bookingMap, final Dao<Message, Long> daoMessages, final long userId) {
        try {
            final List<Conversation> listed = getListedConversations(daoConversations, propertyMap, bookingMap, null, userId,
                    BOOKING_STATUS.NEW);
            final List<Long> ids = getIds(listed);
            final int items = countUnread(listed, MessagesDaoUtil.getBookingNewMessages(daoMessages, ids));
            final int messages = countUnread(listed, MessagesDaoUtil.getIncomingMessagesForBookingsList(daoMessages, ids));
            synchronized (ConversationsDaoUtil.class) {
                unreadNewBookingsWithoutMessages = items;
                unreadNewBookings = items + messages;
            }
        } catch (SQLException e) {
        }
    }

    public static void calculateUnreadConfirmedBookings(final Dao<Conversation, Long> daoConversations, final Map<Long, Property> propertyMap,
            final Map<Long, Booking> bookingMap, final Dao<Message, Long> daoMessages, final long userId) {
        try {
            final List<Conversation> listed = getListedConversations(daoConversations, propertyMap, bookingMap, null, userId,
                    BOOKING_STATUS.CONFIRMED);
            final List<Long> ids = getIds(listed);
            final int count = countUnread(listed, MessagesDaoUtil.getBookingAcceptedMessages(daoMessages, ids))
                    + countUnread(listed, MessagesDaoUtil.getIncomingMessagesForBookingsList(daoMessages, ids));
            synchronized (ConversationsDaoUtil.class) {
                unreadConfirmedBookings = count;
            }
        } catch (SQLException e) {
        }
    }

    public static void calculateUnreadExpiredBookings(final Dao<Conversation, Long> daoConversations, final Map<Long, Property> propertyMap,
            final Map<Long, Booking> bookingMap, final Dao<Message, Long> daoMessages, final long userId) {
        try {
            final List<Conversation> listed = getListedConversations(daoConversations, propertyMap, bookingMap, null, userId,
                    BOOKING_STATUS.CANCELLED, BOOKING_STATUS.EXPIRED, BOOKING_STATUS.REJECTED);
            final List<Long> ids = getIds(listed);
            final int count = countUnread(listed, MessagesDaoUtil.getBookingExpiredMessages(daoMessages, ids))
                    + countUnread(listed, MessagesDaoUtil.getIncomingMessagesForBookingsList(daoMessages, ids));
            synchronized (ConversationsDaoUtil.class) {
                unreadExpiredBookings = count;
            }
        } catch (SQLException e) {
        }
    }

    /**
     * Express enquiries are listed with their Booking, the others with their BookingMessage, so
     * both maps are consulted.
     */
    public static void calculateUnreadNewEnquiries(final Dao<Conversation, Long> daoConversations, final Map<Long, Property> propertyMap,
            final Map<Long, Booking> bookingMap, final Map<Long, BookingMessage> bookingMessageMap, final Dao<Message, Long> daoMessages,
            final long userId) {
        try {
            final List<Conversation> listed = getListedConversations(daoConversations, propertyMap, bookingMap, bookingMessageMap, userId,
                    BOOKING_STATUS.ENQ_NEW);
            final List<Long> ids = getIds(listed);
            final Map<Long, Message> itemMessages = MessagesDaoUtil.getEnquiryNewMessages(daoMessages, ids);
            final List<Conversation> express = new ArrayList<Conversation>();
            for (Conversation conversation : listed) {
                if (conversation.getConversationStatus() == CONVERSATION_STATUS.ENQ_EXPRESS) {
                    express.add(conversation);
                }
            }
            final int items = countUnread(listed, itemMessages);
            final int expressItems = countUnread(express, itemMessages);
            final int messages = countUnread(listed, MessagesDaoUtil.getIncomingMessagesForBookingsList(daoMessages, ids));
            synchronized (ConversationsDaoUtil.class) {
                newEnquiries = listed.size();
                unreadNewEnquiriesWithoutMessages = items;
                unreadNewExpressEnquiriesWithoutMessages = expressItems;
                unreadNewEnquiries = items + messages;
            }
        } catch (SQLException e) {
        }
    }

    public static void calculateUnreadConfirmedEnquiries(final Dao<Conversation, Long> daoConversations, final Map<Long, Property> propertyMap,
            final Map<Long, BookingMessage> bookingMessageMap, final Dao<Message, Long> daoMessages, final long userId) {
        try {
            final List<Conversation> listed = getListedConversations(daoConversations, propertyMap, null, bookingMessageMap, userId,
                    BOOKING_STATUS.ENQ_CONF, BOOKING_STATUS.ENQ_ALT);
            final List<Long> ids = getIds(listed);
            final int count = countUnread(listed, MessagesDaoUtil.getEnquiryConfirmedMessages(daoMessages, ids))
                    + countUnread(listed, MessagesDaoUtil.getIncomingMessagesForBookingsList(daoMessages, ids));
            synchronized (ConversationsDaoUtil.class) {
                unreadConfirmedEnquiries = count;
            }
        } catch (SQLException e) {
        }
    }

    public static void calculateUnreadDeniedEnquiries(final Dao<Conversation, Long> daoConversations, final Map<Long, Property> propertyMap,
            final Map<Long, BookingMessage> bookingMessageMap, final Dao<Message, Long> daoMessages, final long userId) {
        try {
            final List<Conversation> listed = getListedConversations(daoConversations, propertyMap, null, bookingMessageMap, userId,
                    BOOKING_STATUS.ENQ_DENIED);
            final List<Long> ids = getIds(listed);
            final int count = countUnread(listed, MessagesDaoUtil.getEnquiryDeniedMessages(daoMessages, ids))
                    + countUnread(listed, MessagesDaoUtil.getIncomingMessagesForBookingsList(daoMessages, ids));
            synchronized (ConversationsDaoUtil.class) {
                unreadDeniedEnquiries = count;
            }
        } catch (SQLException e) {
        }
    }

    /**
     * Counts the user's booking conversations whose booking ends at or after nowUtc.
     */
    public static int getFutureBookingsSize(final Dao<Conversation, Long> daoConversations, final Dao<Property, Long> daoProperties,
            final Dao<Booking, Long> daoBookings, final Date nowUtc, final long userId) throws SQLException {
        final List<Long> bookingIds = new ArrayList<Long>();
        for (Conversation conversation : getUserConversations(daoConversations, SyncablesDaoUtil.getIdEntityMap(daoProperties), userId)) {
            if (BOOKING_STATUSES.contains(Conversation.getBookingStatus(conversation))) {
                bookingIds.add(conversation.getBookingId());
            }
        }
        final QueryBuilder<Booking, Long> qb = daoBookings.queryBuilder();
        final Where<Booking, Long> where = qb.where();
        where.and(where.in("serverId", bookingIds), where.ge("checkOutDate", nowUtc));
        return (int) qb.countOf();
    }

    /**
     * Counts the user's enquiry conversations whose requested stay ends at or after nowUtc.
     */
    public static int getFutureEnquiriesSize(final Dao<Conversation, Long> daoConversations, final Dao<Property, Long> daoProperties,
            final Dao<BookingMessage, Long> daoBookingMessages, final Date nowUtc, final long userId) throws SQLException {
        final List<Long> requestIds = new ArrayList<Long>();
        for (Conversation conversation : getUserConversations(daoConversations, SyncablesDaoUtil.getIdEntityMap(daoProperties), userId)) {
            if (!BOOKING_STATUSES.contains(Conversation.getBookingStatus(conversation))) {
                requestIds.add(conversation.getAvailabilityRequestId());
            }
        }
        final QueryBuilder<BookingMessage, Long> qb = daoBookingMessages.queryBuilder();
        final Where<BookingMessage, Long> where = qb.where();
        where.and(where.in("serverId", requestIds), where.ge("checkOutDate", nowUtc));
        return (int) qb.countOf();
    }

    /**
     * The conversations on the user's own properties.
     */
    private static List<Conversation> getUserConversations(final Dao<Conversation, Long> daoConversations,
            final Map<Long, Property> propertyMap, final long userId) throws SQLException {
        final List<Conversation> result = new ArrayList<Conversation>();
        for (Conversation conversation : SyncablesDaoUtil.getAll(daoConversations)) {
            final Property property = propertyMap.get(Long.valueOf(conversation.getPropertyId()));
            if (property != null && property.getUserId() == userId) {
                result.add(conversation);
            }
        }
        return result;
    }

    /**
     * The user's unarchived conversations in the given statuses that have a row in the lists: a
     * stored Booking (bookingMap) or a stored BookingMessage for the request or the offer
     * (bookingMessageMap). A null map is not consulted.
     */
    private static List<Conversation> getListedConversations(final Dao<Conversation, Long> daoConversations,
            final Map<Long, Property> propertyMap, final Map<Long, Booking> bookingMap, final Map<Long, BookingMessage> bookingMessageMap,
            final long userId, final BOOKING_STATUS... statuses) throws SQLException {
        final List<BOOKING_STATUS> statusList = Arrays.asList(statuses);
        final List<Conversation> result = new ArrayList<Conversation>();
        for (Conversation conversation : getUserConversations(daoConversations, propertyMap, userId)) {
            if (conversation.isArchived() || !statusList.contains(Conversation.getBookingStatus(conversation))) {
                continue;
            }
            if ((bookingMap != null && bookingMap.containsKey(Long.valueOf(conversation.getBookingId())))
                    || (bookingMessageMap != null && (bookingMessageMap.containsKey(Long.valueOf(conversation.getAvailabilityRequestId()))
                    || bookingMessageMap.containsKey(Long.valueOf(conversation.getBookingOfferId()))))) {
                result.add(conversation);
            }
        }
        return result;
    }

    private static List<Long> getIds(final List<Conversation> conversations) {
        final List<Long> ids = new ArrayList<Long>(conversations.size());
        for (Conversation conversation : conversations) {
            ids.add(conversation.getServerId());
        }
        return ids;
    }

    /**
     * Counts the conversations whose message in the map is unread, by the rule of
     * BookingUIData.isMessageRead: denials and offers never count as unread.
     */
    private static int countUnread(final List<Conversation> conversations, final Map<Long, Message> messageMap) {
        int count = 0;
        for (Conversation conversation : conversations) {
            final Message message = messageMap.get(Long.valueOf(conversation.getServerId()));
            if (message != null && message.isUnread()) {
                final MESSAGE_TYPE type = message.getMessageType();
                if (type != MESSAGE_TYPE.BOOKING_DENIED && type != MESSAGE_TYPE.AVAIL_DENIED
                        && type != MESSAGE_TYPE.BOOKING_OFFERED && type != MESSAGE_TYPE.ALT_BOOKING_OFFERED) {
                    count++;
                }
            }
        }
        return count;
    }
}
