/*
 * An empty marker type with no fields, so only its class carries meaning.
 */
package ru.ralvavio.iam.events;

public class WallUpdatedEvent {
}
