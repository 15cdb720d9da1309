/*
 * Holds a comment attached to a review as a row of the comments table. It is built either from a
 * decoded object map or from a MessagePack value map that the superclass also reads. Both map
 * constructors pull the same four keys and convert them through AppUtils helpers.
 */
package com.talranex.mobile.hosts.android.representations;

import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

import org.msgpack.type.Value;

@DatabaseTable(tableName = "comments")
public class Comment extends SyncableEntity  {

	public static final String REVIEW_ID = "reviewId";

	private static final long serialVersionUID = 1L;

	@DatabaseField
	private long authorId;
	/**
	 * Indexed and stored under the REVIEW_ID column name, which supports queries that select
	 * comments by review.
	 */
	@DatabaseField(columnName=REVIEW_ID, index=true)
	private long reviewId;
	@DatabaseField
    private String body;
    @DatabaseField
    private boolean pending;

    public Comment() {

    }

    /**
     * Sets only the server id; every other field keeps its default.
     */
    public Comment(long id) {
    	setServerId(id);
    }

	public Comment(Map<String, Object> response) {
		super(response);

		this.authorId = AppUtils.toLong(response.get("author_id"));
		this.reviewId = AppUtils.toLong(response.get("review_id"));

		// A cast rather than a conversion, so a non-string body value throws ClassCastException; a
		// missing key leaves the body null.
		this.body = (String) response.get("body");

        this.pending = AppUtils.toBoolean(response.get("pending"));
	}

	@SuppressWarnings("unchecked")
	public Comment(Map<String, Value> response, boolean fromRemote) {
		super(response, fromRemote);

		this.authorId = AppUtils.toLong(response.get("author_id"));
		this.reviewId = AppUtils.toLong(response.get("review_id"));

		this.body = AppUtils.toText(response.get("body"));

        this.pending = AppUtils.toBoolean(response.get("pending"));
	}

	public long getAuthorId() {
		return authorId;
	}

	public void setAuthorId(long authorId) {
		this.authorId = authorId;
	}

	public long getReviewId() {
		return reviewId;
	}

	public void setReviewId(long reviewId) {
		this.reviewId = reviewId;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}
}
