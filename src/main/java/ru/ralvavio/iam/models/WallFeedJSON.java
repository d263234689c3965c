/*
 * Wall feed payload: an integer counts value and a list of FeedItemJSON entries.
 */
package ru.ralvavio.iam.models;

import java.util.List;

public class WallFeedJSON {
	
	public int counts;
	
	public List<FeedItemJSON> list;
	
}
