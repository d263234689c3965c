/*
 * ActiveRecord row holding a single url string, which toString returns unchanged.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class NodeModel extends ActiveRecordBase {

    public String url;

    @Override
    public String toString() {
        return url;
    }
}
