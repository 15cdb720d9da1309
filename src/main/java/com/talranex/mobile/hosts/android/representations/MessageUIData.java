/*
 * Combines a Message, BookingMessage, Review, the other user and a tenant info sheet into one
 * conversation item, and decides which text, date, type and direction to show. For text, a review
 * takes precedence over a message. For date, type, ordering and direction, a message takes
 * precedence over a booking message. With neither present, the getters return null, false or true.
 * compareTo sorts by creation date and then by server id, so items from different sources
 * interleave in one timeline. otherUser is dereferenced whenever a message is present, so it must
 * be non-null then.
 */
package com.talranex.mobile.hosts.android.representations;

import com.talranex.mobile.hosts.android.representations.Conversation.CONVERSATION_STATUS;
import com.talranex.mobile.hosts.android.representations.Message.MESSAGE_TYPE;

import java.util.Date;

public class MessageUIData implements Comparable<MessageUIData> {
	private static final String TAG = MessageUIData.class.getSimpleName();

	private Message message;
	private BookingMessage bookingMessage;
	private Review review;
	private User otherUser;
	private TenantInfoSheet tenantInfoSheet;

	public MessageUIData(Message message, BookingMessage bookingMessage, User otherUser,
                         TenantInfoSheet tenantInfoSheet, Review review) {
		this.message = message;
		this.bookingMessage = bookingMessage;
		this.otherUser = otherUser;
		this.tenantInfoSheet = tenantInfoSheet;
		this.review = review;
	}

	/**
	 * Returns a translation only when getTranslated is set, the translation exists and is marked
	 * translated, and appUser speaks its language; otherwise it returns the stored body. In the
	 * message branch appUser is dereferenced even when getTranslated is false.
	 */
	public String getSimpleMessage(boolean getTranslated, AppUser appUser) {
		String body;

		if (review != null) {
			if (getTranslated) {
				Translation translation = review.getTranslation();
				if (translation != null && 
							translation.isTranslated() &&
							appUser.isLangSpoken(translation.getTranslatedLanguage())) {
					return translation.getTranslatedText();
				}
			}

			body = review.getBody();
		} else {
			MESSAGE_TYPE messageType = (message != null) ? message.getMessageType() : null;

			if (messageType != null &&
                (messageType == MESSAGE_TYPE.SIMPLE ||
                 messageType == MESSAGE_TYPE.WITH_GUEST_BOOKING || 
                 messageType == MESSAGE_TYPE.REVIEW)) {
				// A recipient equal to otherUser selects the sender's wording; for example,
				// recipientId 7 with otherUser id 7 yields bodyForSender. A translation is tried
				// in this branch only if that recipient is also appUser.
				if (message.getRecipientId() == otherUser.getServerId()) {
					if (message.getRecipientId() == appUser.getServerId() && getTranslated) {
						Translation translation = message.getTranslation();

						if (translation != null && 
								translation.isTranslated() &&
								appUser.isLangSpoken(translation.getTranslatedLanguage())) {
							return translation.getTranslatedText();
						}
					}

					body = message.getBodyForSender();
				} else {
					// When otherUser is not the recipient, the recipient's wording is shown, or
					// its translation if one was requested and the user speaks it.
					if (getTranslated) {
						Translation translation = message.getTranslation();

						if (translation != null && 
								translation.isTranslated() &&
								appUser.isLangSpoken(translation.getTranslatedLanguage())) {
							return translation.getTranslatedText();
						}
					}
					
					body = message.getBodyForRecipient();
				}
			} else if (bookingMessage != null) {
				// Reached for a non-translatable message type or when there is no message; the
				// booking message's personalised text is then used.
				body = bookingMessage.getPersonalisedMessage();
			} else {
				body = null;
			}
		}

		return body;
	}

	/**
	 * A translated review's language is checked first. A message's language counts only when
	 * otherUser is not its recipient. Unlike getSimpleMessage, this does not check whether the app
	 * user speaks that language.
	 */
	public String getTranslationLanguage() {
		String translatedLanguage;

		if (review != null && review.getTranslation() != null && review.getTranslation().isTranslated()) {
			translatedLanguage = review.getTranslation().getTranslatedLanguage();
		} else if (message != null && message.getRecipientId() != otherUser.getServerId()) {
			MESSAGE_TYPE messageType = message.getMessageType();
			
			if (messageType != null &&
					(messageType == MESSAGE_TYPE.SIMPLE ||
					 messageType == MESSAGE_TYPE.WITH_GUEST_BOOKING || 
					 messageType == MESSAGE_TYPE.REVIEW) &&
					message.getTranslation() != null &&
					message.getTranslation().isTranslated()) {
				translatedLanguage = message.getTranslation().getTranslatedLanguage();
			} else {
				translatedLanguage = null;
			}
		} else {
			translatedLanguage = null;
		}

		return translatedLanguage;
	}

	public Date getMessageDate() {
		return (message != null) ? message.getCreatedAt() :
			   (bookingMessage != null) ? bookingMessage.getCreatedAt() : null;
	}

	public MESSAGE_TYPE getMessageType() {
		return (message != null) ? message.getMessageType() :
			   (bookingMessage != null) ? MESSAGE_TYPE.BOOKING_MESSAGE : null;
	}

	/**
	 * Sorts by ascending creation date and breaks ties by server id; for example, equal dates with
	 * ids 5 and 9 give a negative result. A null argument sorts first, and an item with neither a
	 * message nor a booking message uses epoch 0 and id 0.
	 */
	@Override
	public int compareTo(final MessageUIData messageUIData) {
		if (messageUIData == null) {
                        return 1;
                }

		Date date1;
		long date1UniqueLong;
                if (message != null) {
                        date1 = message.getCreatedAt();
                        date1UniqueLong = message.getServerId();
                } else if (bookingMessage != null) {
                        date1 = bookingMessage.getCreatedAt();
                        date1UniqueLong = bookingMessage.getServerId();
                } else {
                        date1 = new Date(0);
                        date1UniqueLong = 0;
                }

		Date date2;
		long date2UniqueLong;
                if (messageUIData.getMessage() != null) {
                        date2 = messageUIData.getMessage().getCreatedAt();
                        date2UniqueLong = messageUIData.getMessage().getServerId();
                } else if (messageUIData.getBookingMessage() != null) {
                        date2 = messageUIData.getBookingMessage().getCreatedAt();
                        date2UniqueLong = messageUIData.getBookingMessage().getServerId();
                } else {
                        date2 = new Date(0);
                        date2UniqueLong = 0;
                }

		// A null createdAt sorts after any real date, and two null dates compare equal without
		// checking the ids.
		if (date1 == null && date2 == null) return 0;
		else if (date1 == null) return 1;
		else if (date2 == null) return -1;
		else {
			int compareResult = date1.compareTo(date2);

			if (compareResult == 0) return Long.compare(date1UniqueLong, date2UniqueLong);
			else return compareResult;
		}
	}

	public boolean isIncoming() {
		if (message != null) {
                        // A message counts as incoming when otherUser is its sender.
                        return (message.getSenderId() == otherUser.getServerId());
		} else if (bookingMessage != null) {
			// A booking message counts as incoming if it is an enquiry request or if its user is
			// someone other than otherUser.
			return bookingMessage.getConversationStatus() == CONVERSATION_STATUS.ENQ_REQUEST ||
				   bookingMessage.getUserId() != otherUser.getServerId();
                } else {
                        return false;
                }
	}

	public boolean isRead() {
		// Items without a Message, such as booking-message-only items, always count as read.
		return (message == null) ? true : !message.isUnread();
	}

	public String getName(boolean sortByFirstName) {
		// The tenant info sheet's name is preferred, and the other user's name is used only when
		// no sheet is present.
		return tenantInfoSheet != null ?
				tenantInfoSheet.getDisplayedName(sortByFirstName) :
				otherUser.getDisplayedName(sortByFirstName);
	}

	public User getUser() {
		return otherUser;
	}

	public BookingMessage getBookingMessage() {
		return bookingMessage;
	}

	public Message getMessage() {
		return message;
	}

	public Review getReview() {
		return review;
	}
}
