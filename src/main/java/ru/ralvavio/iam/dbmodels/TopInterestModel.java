/*
 * ActiveRecord row for an interest name with a count and a group; toString formats them with
 * Locale.US, e.g. "music - 12 - hobby".
 */
package ru.ralvavio.iam.dbmodels;

import java.util.Locale;

import org.torvebex.activerecord.ActiveRecordBase;

public class TopInterestModel extends ActiveRecordBase {

    public String name;
    public int count;
    public String interestGroup;

    @Override
    public String toString() {
        return String.format(Locale.US, "%s - %d - %s", name, count, interestGroup);
    }
}
