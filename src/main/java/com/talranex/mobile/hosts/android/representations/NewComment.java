/*
 * Holds a comment written locally against a review as a row of the new_comments table, mapped
 * through ORMLite field annotations and carried as JSON through Jackson, with the generated local
 * key kept out of the JSON.
 */
package com.talranex.mobile.hosts.android.representations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "new_comments")
public class NewComment {

    /**
     * Column name of reviewId, shared with the annotation below so that queries on that indexed
     * column use the same string.
     */
    public static final String REVIEW_ID = "reviewId";

    @JsonIgnore
    @DatabaseField(generatedId = true)
    private long    id;

    @DatabaseField
    private long    authorId;

    @DatabaseField(index = true, columnName = REVIEW_ID)
    private long    reviewId;

    @DatabaseField
    private String  body;

    @DatabaseField
    private boolean pending;

    public NewComment() {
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
        return this.pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

}
