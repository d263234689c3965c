/*
 * Result holder pairing a list of GiftUser entries with a separate totalGiftsCount.
 */
package ru.ralvavio.iam.api;

import java.util.List;

import ru.ralvavio.iam.models.GiftUser;

public class UserGiftsResult {

    public List<GiftUser> gifts;
    public int totalGiftsCount;
}
