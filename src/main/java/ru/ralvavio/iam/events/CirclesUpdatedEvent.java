/*
 * Holds the given collection of names as a final reference, stored without copying, so later
 * changes to that collection show through.
 */
package ru.ralvavio.iam.events;

import java.util.Collection;

public class CirclesUpdatedEvent {
    public final Collection<String> circlesNames;

    public CirclesUpdatedEvent(Collection<String> circlesNames) {
        this.circlesNames = circlesNames;
    }
}
