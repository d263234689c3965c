/*
 * Pairs a numeric message id with an integer status code, both fixed at construction.
 */
package ru.ralvavio.iam.events;

public class MessageStatusChangedEvent {
    public final long messageId;
    public final int status;

    public MessageStatusChangedEvent(long messageId, int status) {
        this.messageId = messageId;
        this.status = status;
    }
}
