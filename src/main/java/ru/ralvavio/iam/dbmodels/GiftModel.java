/*
 * ActiveRecord row for a gift from one user to another, with gift_id, url, comment, creation_date
 * and an int privateGift flag.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class GiftModel extends ActiveRecordBase {

    public String id;
    public String fromUser;
    public String toUser;
    public String gift_id;
    public String url;
    public String comment;
    public long creation_date;
    public int privateGift;
}
