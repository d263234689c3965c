/*
 * ActiveRecord row holding a single object string and nothing else.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class MyLikeModel extends ActiveRecordBase {

    public String object;
}
