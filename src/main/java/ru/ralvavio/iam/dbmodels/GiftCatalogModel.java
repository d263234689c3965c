/*
 * ActiveRecord row for a catalog entry with an id, url and giftGroup.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class GiftCatalogModel extends ActiveRecordBase {

    public String id;
    public String url;
    public String giftGroup;
}
