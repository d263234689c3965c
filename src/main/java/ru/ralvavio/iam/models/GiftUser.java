/*
 * Pairs a user with a stored gift, an ownership flag and a Runnable named moreCallback.
 */
package ru.ralvavio.iam.models;

import ru.ralvavio.iam.dbmodels.GiftModel;

public class GiftUser {
	public User user;
	public GiftModel gift;
	public boolean myGift;
	public Runnable moreCallback;
}
