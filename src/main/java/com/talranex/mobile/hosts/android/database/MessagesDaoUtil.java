package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.Message;
import com.talranex.mobile.hosts.android.representations.Property;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MessagesDaoUtil {

    /**
     * Unread messages count
     */
    private static Long unreadMessages = -1L;

    /**
     * Unread reviews count
     */
    private static Long unreadReviews = -1L;

    public static Map<Long, Message> getIncomingMessagesForBookingsList(final Dao<Message, Long> daoMessages,
            final List<Long> conversationIdList) throws SQLException {

        QueryBuilder<Message, Long> qb = daoMessages.queryBuilder();
        Where<Message, Long> where = qb.where();
        where.and(
                where.or(where.eq("type", "Message::Simple"), where.eq("type", "Message::Review"),
                        where.eq("type", "Message::WithGuestBooking")),
                where.or(where.in("recipientConversationId", conversationIdList),
                        where.in("senderConversationId", conversationIdList)));
        qb.orderBy("createdAt", false);

        // We just want the last message of every booking conversation
        final HashSet<Long> conversationIdSet = new HashSet<Long>(conversationIdList.size());
        for (Long id : conversationIdList) {
            conversationIdSet.add(id);
        }

        final List<Message> messagesList = qb.query();
        final HashMap<Long, Message> conversationsMap = new HashMap<Long, Message>(messagesList.size());
        final HashSet<Long> hostConversationSet = new HashSet<Long>(conversationIdSet.size());

        // Newest first: keep the latest incoming message of every conversation,
        // skipping conversations already answered by one of ours.
        for (Message message : messagesList) {
            if (!conversationIdSet.contains(message.getSenderConversationId())) {
                if (!hostConversationSet.contains(message.getSenderConversationId())
                        && !conversationsMap.containsKey(message.getRecipientConversationId())) {
                    conversationsMap.put(message.getRecipientConversationId(), message);
                }
            } else {
                hostConversationSet.add(message.getRecipientConversationId());
            }
        }

        final Map<Long, Message> messagesMap = new HashMap<Long, Message>(messagesList.size());
        // Map by recipient_conversation_id only if not hiddenFromRecipient
        for (Message message : conversationsMap.values()) {
            if (!message.isHiddenFromRecipient()) {
                messagesMap.put(message.getRecipientConversationId(), message);
            }
        }

        return messagesMap;
    }

    public static Map<Long, Message> getBookingAcceptedMessages(final Dao<Message, Long> daoMessages,
            final List<Long> conversationIdList) throws SQLException {

        QueryBuilder<Message, Long> qb = daoMessages.queryBuilder();
        Where<Message, Long> where = qb.where();
        where.and(where.eq("type", "Message::BookingAccepted"),
                where.in("senderConversationId", conversationIdList));

        final List<Message> messagesList = qb.query();
        final Map<Long, Message> result = new HashMap<Long, Message>(messagesList.size());

        // Map by sender_conversation_id
        for (Message message : messagesList) {
            result.put(message.getSenderConversationId(), message);
        }

        return result;
    }

    public static Map<Long, Message> getBookingNewMessages(final Dao<Message, Long> daoMessages,
            final List<Long> conversationIdList) throws SQLException {

        QueryBuilder<Message, Long> qb = daoMessages.queryBuilder();
        Where<Message, Long> where = qb.where();
        where.and(
                where.or(where.eq("type", "Message::BookingOffered"), where.eq("type", "Message::BookingRequested")),
                where.or(where.in("recipientConversationId", conversationIdList),
                        where.in("senderConversationId", conversationIdList)));

        final List<Message> messagesList = qb.query();
        final Map<Long, Message> result = new HashMap<Long, Message>(messagesList.size());

        // Map by both recipient_conversation_id and sender_conversation_id
        for (Message message : messagesList) {
            result.put(message.getRecipientConversationId(), message);
            result.put(message.getSenderConversationId(), message);
        }

        return result;
    }

    public static Map<Long, Message> getBookingExpiredMessages(final Dao<Message, Long> daoMessages,
            final List<Long> conversationIdList) throws SQLException {
        QueryBuilder<Message, Long> qb = daoMessages.queryBuilder();
        Where<Message, Long> where = qb.where();
        where.and(
                where.or(where.eq("type", "Message::BookingCancelled"),
                        where.eq("type", "Message::BookingNoResponse"), where.eq("type", "Message::BookingDenied")),
                where.or(where.in("recipientConversationId", conversationIdList),
                        where.in("senderConversationId", conversationIdList)));

        final List<Message> messagesList = qb.query();
        final Map<Long, Message> result = new HashMap<Long, Message>(messagesList.size());

        // Map by both recipient_conversation_id and sender_conversation_id
        for (Message message : messagesList) {
            result.put(message.getRecipientConversationId(), message);
            result.put(message.getSenderConversationId(), message);
        }

        return result;
    }

    public static Map<Long, Message> getEnquiryNewMessages(final Dao<Message, Long> daoMessages, final List<Long> conversationIdList)
            throws SQLException {
        QueryBuilder<Message, Long> qb = daoMessages.queryBuilder();
        Where<Message, Long> where = qb.where();
        where.and(
                where.or(where.eq("type", "Message::AvailabilityRequested"), where.eq("type", "Message::ExpressEnquiry")),

                where.in("recipientConversationId", conversationIdList));

        final List<Message> messagesList = qb.query();
        final Map<Long, Message> result = new HashMap<Long, Message>(messagesList.size());

        // Map by recipient_conversation_id
        for (Message message : messagesList) {
            result.put(message.getRecipientConversationId(), message);
        }

        return result;
    }

    public static Map<Long, Message> getEnquiryConfirmedMessages(final Dao<Message, Long> daoMessages, final List<Long> conversationIdList)
            throws SQLException {
        QueryBuilder<Message, Long> qb = daoMessages.queryBuilder();
        Where<Message, Long> where = qb.where();
        where.and(
                where.or(where.eq("type", "Message::BookingOffered"), where.eq("type", "Message::AlternativeBookingOffered")),
                where.in("senderConversationId", conversationIdList));

        final List<Message> messagesList = qb.query();
        final Map<Long, Message> result = new HashMap<Long, Message>(messagesList.size());

        // Map by sender_conversation_id
        for (Message message : messagesList) {
            result.put(message.getSenderConversationId(), message);
        }

        return result;
    }

    public static Map<Long, Message> getEnquiryDeniedMessages(final Dao<Message, Long> daoMessages, final List<Long> conversationIdList)
            throws SQLException {
        QueryBuilder<Message, Long> qb = daoMessages.queryBuilder();
        Where<Message, Long> where = qb.where();
        where.and(where.eq("type", "Message::AvailabilityRequestDenied"),
                where.in("senderConversationId", conversationIdList));

        final List<Message> messagesList = qb.query();
        final Map<Long, Message> result = new HashMap<Long, Message>(messagesList.size());

        // Map by sender_conversation_id
        for (Message message : messagesList) {
            result.put(message.getSenderConversationId(), message);
        }

        return result;
    }

    public static synchronized long getUnreadMessages() {
        return unreadMessages >= 0 ? unreadMessages : 0;
    }

    public static synchronized void incrementUnreadMessages(int number) {
        if (unreadMessages >= 0) {
            unreadMessages += number;
        }
    }

    public static synchronized long getUnreadReviews() {
        return unreadReviews >= 0 ? unreadReviews : 0;
    }

    public static synchronized void incrementUnreadReviews(int number) {
        if (unreadReviews >= 0) {
            unreadReviews += number;
        }
    }

    public static void calculateUnreadMessages(final Dao<Message, Long> daoMessages, final Dao<Conversation, Long> daoConversations,
            final Map<Long, Property> propertyMap, final Map<Long, Booking> bookingMap,
            final Map<Long, BookingMessage> pendingMessageMap, final long userId) {
        synchronized (MessagesDaoUtil.class) {
            try {
                List<Conversation> conversations = SyncablesDaoUtil.getAll(daoConversations);
                if (conversations.size() <= 0) {
                    unreadMessages = 0L;
                } else {

                    final List<Long> conversationIdList = new ArrayList<Long>(conversations.size());
                    for (Conversation conversation : conversations) {
                        conversationIdList.add(conversation.getServerId());
                    }

                    final Map<Long, Message> messageMap = MessagesDaoUtil.getIncomingMessagesForBookingsList(daoMessages, conversationIdList);

                    unreadMessages = 0L;
                    for (Conversation conversation : conversations) {
                        Property property = propertyMap.get(Long.valueOf(conversation.getPropertyId()));

                        if (property != null && property.getUserId() == userId) {
                            Message lastIncomingMessage = messageMap.get(Long.valueOf(conversation.getServerId()));
                            if (lastIncomingMessage != null && lastIncomingMessage.isUnread() && lastIncomingMessage.isUnactioned()) {

                                if (!Message.MESSAGE_TYPE.REVIEW.equals(lastIncomingMessage.getMessageType())) {
                                    unreadMessages = unreadMessages + 1L;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public static void calculateUnreadReviews(final Dao<Message, Long> daoMessages, final long userId) {
        synchronized (MessagesDaoUtil.class) {
            try {
                QueryBuilder<Message, Long> qb = daoMessages.queryBuilder();
                Where<Message, Long> where = qb.where();
                where.and(where.eq("type", "Message::Review"), where.ne("senderId", Long.valueOf(userId)),
                        where.eq("unread", Boolean.valueOf(true)));
                unreadReviews = qb.countOf();
            } catch (SQLException e) {
            }
        }
    }

    public static List<Message> getMessagesForConversation(Dao<Message, Long> daoMessage, long conversationServerId) throws SQLException {

        QueryBuilder<Message, Long> queryBuilder = daoMessage.queryBuilder();
        Where<Message, Long> where = queryBuilder.where();

        where.and(where.ne("type", "Message::AlternativeBookingOffered"),

        where.or(where.eq("recipientConversationId", conversationServerId),
                where.eq("senderConversationId", conversationServerId)));

        return queryBuilder.query();
    }

    public static List<Message> getMessagesForBookingConversation(Dao<Message, Long> daoMessage, long conversationServerId)
            throws SQLException {

        QueryBuilder<Message, Long> queryBuilder = daoMessage.queryBuilder();
        Where<Message, Long> where = queryBuilder.where();

        where.and(
                where.or(where.eq("type", "Message::BookingAccepted"), where.eq("type", "Message::BookingRequested"),
                        where.eq("type", "Message::BookingNoResponse"), where.eq("type", "Message::BookingDenied"),
                        where.eq("type", "Message::BookingCancelled")),

                where.or(where.eq("recipientConversationId", conversationServerId),
                        where.eq("senderConversationId", conversationServerId)));

        return queryBuilder.query();
    }

    public static List<Message> getSimpleMessagesForEnquiryConversation(Dao<Message, Long> daoMessage, long conversationServerId)
            throws SQLException {

        QueryBuilder<Message, Long> queryBuilder = daoMessage.queryBuilder();
        Where<Message, Long> where = queryBuilder.where();

        where.and(
                where.or(where.eq("type", "Message::Simple"), where.eq("type", "Message::AvailabilityRequestDenied")),
                where.or(where.eq("recipientConversationId", conversationServerId),
                        where.eq("senderConversationId", conversationServerId)));

        return queryBuilder.query();
    }

    public static List<Message> getMessagesForEnquiryConversation(Dao<Message, Long> daoMessage, long conversationServerId) throws SQLException {

        QueryBuilder<Message, Long> queryBuilder = daoMessage.queryBuilder();
        Where<Message, Long> where = queryBuilder.where();

        where.and(
                where.ne("type", "Message::Simple"),
                where.or(where.eq("recipientConversationId", conversationServerId),
                        where.eq("senderConversationId", conversationServerId)));

        return queryBuilder.query();
    }

    public static long getUnreadMessagesForConversation(Dao<Message, Long> daoMessage, long conversationServerId, long userId)
            throws SQLException {

        QueryBuilder<Message, Long> queryBuilder = daoMessage.queryBuilder();
        Where<Message, Long> where = queryBuilder.where();

        where.and(
                where.or(where.eq("type", "Message::Simple"), where.eq("type", "Message::Review"),
                        where.eq("type", "Message::WithGuestBooking")),

                where.or(where.eq("recipientConversationId", conversationServerId),
                        where.eq("senderConversationId", conversationServerId)),
                where.ne("senderId", Long.valueOf(userId)), where.eq("unread", Boolean.valueOf(true)));

        return queryBuilder.countOf();
    }

}
