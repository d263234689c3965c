/*
 * Display model of a feed entry, with text, photo and source flattened out of the JSON form, plus
 * a comment list and like and comment counts.
 */
package ru.ralvavio.iam.models;

import android.text.TextUtils;

import java.util.List;

public class FeedItem {
		public String mid;
		public User user;
				
		public long date_create;
		public String type;
		public String fdata_text;
		public String fdata_photo;
		public String fdata_source;
		public Object data;
		public List<CommentItem> comments;
		public String likes;
		public int likesCount;
		public int commentsCount;
		public long distance;
		public String id;
		public boolean isMe;
		public boolean checked;
		
		/**
		 * Equality rests only on mid, compared null-safe by TextUtils, so List.indexOf and
		 * contains match items by mid alone, and two items with null mid are equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof FeedItem)) {
				return false;
			} else {
				return TextUtils.equals(mid, ((FeedItem)obj).mid);
			}
		}
	
}
