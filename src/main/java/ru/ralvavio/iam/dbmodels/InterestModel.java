/*
 * ActiveRecord row holding one interest string, which toString returns unchanged.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class InterestModel extends ActiveRecordBase {

    public String value;

    @Override
    public String toString() {
        return value;
    }
}
