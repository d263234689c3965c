/*
 * Bundles a preview list of comments, an item id and a total comment count; the list is kept by
 * reference, and nothing ties its size to the count.
 */
package ru.ralvavio.iam.events;

import java.util.List;

import ru.ralvavio.iam.models.CommentItem;

public class FeedCommentsChangedEvent {
    public final List<CommentItem> commentsPreview;
    public final String mid;
    public final int commentsCount;
    public FeedCommentsChangedEvent(List<CommentItem> comments, String mid, int commentsCount) {
        this.commentsPreview = comments;
        this.mid = mid;
        this.commentsCount = commentsCount;
    }
}
