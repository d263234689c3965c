/*
 * Wraps one profile object, kept by reference rather than copied.
 */
package ru.ralvavio.iam.events;

import ru.ralvavio.iam.models.Profile;

public class MyProfileChangedEvent {
    public final Profile profile;

    public MyProfileChangedEvent(Profile profile) {
        this.profile = profile;
    }
}
