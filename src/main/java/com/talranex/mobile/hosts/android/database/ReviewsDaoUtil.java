package com.talranex.mobile.hosts.android.database;

import com.talranex.mobile.hosts.android.representations.Review;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used for database interaction.
 *
 */
public class ReviewsDaoUtil {

	/**
	 * Gets all the reviews corresponding to the given messages, keyed by
	 * message id, so there is only one review for a message.
	 * 
	 * @param dao
	 * @param messageIds
	 * @return
	 * @throws SQLException
	 */
	public static Map<Long, Review> getReviewsForMessages(Dao<Review, Long> dao, Long... messageIds)
			throws SQLException {
		@SuppressWarnings("unchecked")
		List<Review> databaseRequestedReviews = SyncablesDaoUtil.getFieldValueList(dao, "messageId", messageIds);
		// Reviews sharing a messageId overwrite each other, so the last one read wins. An empty
		// result yields an empty map.
		Map<Long, Review> requestedReviews = new HashMap<Long, Review>(databaseRequestedReviews.size());
		for (Review databaseReview : databaseRequestedReviews) {
			requestedReviews.put(databaseReview.getMessageId(), databaseReview);
		}
		return requestedReviews;
	}

}
