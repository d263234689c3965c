/*
 * ActiveRecord row pairing a service name with an id; toString joins them as service@id, e.g.
 * service "x" and id "7" give "x@7".
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class MySocialProfileModel extends ActiveRecordBase {

    public String service;
    public String id;

    @Override
    public String toString() {
        return service + "@" + id;
    }
}
