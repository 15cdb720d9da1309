/*
 * Holds an outgoing message queued in the new_messages table. The four-argument constructor fills
 * every field and stamps the creation time. ORMLite uses the no-argument constructor when it reads
 * rows back and fills the fields itself, since the class has no setters. Type and unread are not
 * columns but fixed values that every instance reports through its getters.
 */
package com.talranex.mobile.hosts.android.representations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "new_messages")
public class NewMessage {

	/**
	 * Column names exposed so that queries can name the conversation and creation-date columns
	 * with the same strings as the annotations.
	 */
	public static final String SENDER_CONVERSATION_ID = "senderConversationId";
	public static final String CREATION_DATE = "zSyncCreationDate";

    private static final String type = "Message::Simple";
    private static final boolean unread = true;

    @DatabaseField(generatedId = true)
    private long   id;

    @DatabaseField
    private String bodyForSender;

    @DatabaseField(columnName = SENDER_CONVERSATION_ID)
    private long   senderConversationId;

    @DatabaseField
    private long   senderId;

    @DatabaseField
    private long   recipientId;

    @JsonIgnore
    @DatabaseField(columnName = CREATION_DATE, index = true, dataType = DataType.DATE_LONG)
    private Date   zSyncCreationDate;

    public NewMessage() {
        super();

    }

    public NewMessage(String body, long senderThreadId, long senderId, long recipientId) {
        this.bodyForSender = body;
        this.senderConversationId = senderThreadId;
        this.senderId = senderId;
        this.recipientId = recipientId;
        this.zSyncCreationDate = AppUtils.createUtcCalendar().getTime();
    }

    public String getType() {
        return type;
    }

    public boolean isUnread() {
        return unread;
    }

    public String getBodyForSender() {
        return bodyForSender;
    }

    public long getSenderConversationId() {
        return senderConversationId;
    }

    public long getSenderId() {
        return senderId;
    }

    public long getRecipientId() {
        return recipientId;
    }

    public Date getzSyncCreationDate() {
        return zSyncCreationDate;
    }
}
