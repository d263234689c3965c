/*
 * Summary of a conversation's latest message, with a user, its new message count and delivery
 * status.
 */
package ru.ralvavio.iam.models;

public class LastChatMessage {
	public String type;
	public long timestamp;
	public String message;
	public User user;
	public int newMessagesCount;
	public boolean myMessage;
	public long id;
	public int delivery_status;
}
