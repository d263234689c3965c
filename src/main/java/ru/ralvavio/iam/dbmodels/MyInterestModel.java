/*
 * ActiveRecord row holding one interest_id as a long, with no other fields.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class MyInterestModel extends ActiveRecordBase {

    public long interest_id;
}
