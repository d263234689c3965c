/*
 * Wraps one message model, held by reference rather than copied.
 */
package ru.ralvavio.iam.events;

import ru.ralvavio.iam.dbmodels.MessageModel;

public class MessageChangedEvent {
    public final MessageModel message;

    public MessageChangedEvent(MessageModel message) {
        this.message = message;
    }
}
