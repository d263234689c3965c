/*
 * Holds one chat message for display; the five-argument constructor sets id, text, timestamp, type
 * and ownership, leaving media size, delivery status, media URL and the updating flag at their
 * defaults.
 */
package ru.ralvavio.iam.models;

public class ChatMessage {
	public String message;
	public long timestamp;
	public int type;
	public boolean myMessage;
	public long mediaSize;
	public long id;
	public int delivery_status;
	public String fullMediaUrl;
	public boolean isUpdating;
	
	public ChatMessage() {}
	
	public ChatMessage(long id, String message, long timestamp, int type, boolean myMessage) {
		   this.id = id;
		   this.message = message;
	       this.timestamp = timestamp;
	       this.type = type;
	       this.myMessage = myMessage;		
	   }

}
