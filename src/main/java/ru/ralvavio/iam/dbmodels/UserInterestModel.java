/*
 * ActiveRecord link row pairing a user_id with an interest_id, both longs.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class UserInterestModel extends ActiveRecordBase {
    public long user_id;
    public long interest_id;
}
