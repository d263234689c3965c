/*
 * REST payload for a feed post: location, a list of social strings, text, photo and source, plus
 * object type, object id and mid.
 */
package ru.ralvavio.iam.models;

import java.util.List;

public class FeedRestMessage extends RestMessage {
	
	public static class FeedRestMessageType {
		public String location;
		public List<String> social;
		public String text;
		public String photo;
		public String source;
		
		public String object_type;
		public String object_id;
		public String mid;
	}
	
	public FeedRestMessageType feed;
}
