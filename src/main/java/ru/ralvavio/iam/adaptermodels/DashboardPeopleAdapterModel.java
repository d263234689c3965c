/*
 * Holds one dashboard people entry: a user, a layout code and the action its more button runs.
 */
package ru.ralvavio.iam.adaptermodels;

import ru.ralvavio.iam.models.User;

public class DashboardPeopleAdapterModel {
    public User user;
    public int item_layout;
    public Runnable moreButtonAction;

    /**
     * Layout codes for item_layout; the adapter shown here picks layouts by whether user is null
     * instead.
     */
    public static final int TYPE_MORE = 1;
    public static final int TYPE_DEL = 2;

    public DashboardPeopleAdapterModel(User user, Runnable moreButtonAction, int item_layout){
        this.user = user;
        this.item_layout = item_layout;
        this.moreButtonAction = moreButtonAction;
    }
}
