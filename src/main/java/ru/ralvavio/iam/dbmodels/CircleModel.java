/*
 * ActiveRecord row for a named circle with a system flag, plus a lookup that returns the first
 * stored row whose name column matches.
 */
package ru.ralvavio.iam.dbmodels;

import java.util.List;

import org.torvebex.activerecord.ActiveRecordBase;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;

public class CircleModel extends ActiveRecordBase {

    public String name;
    public boolean system;

    @Override
    public boolean equals(Object o) {
        // Equality is by name only, so two rows with different record ids but the same name are
        // equal; the other object's name must be non-null.
        return o != null && o instanceof CircleModel ? ((CircleModel) o).name.equals(this.name) : false;
    }

    public static CircleModel findByName(String name) {
        CircleModel res = null;
        try {
            List<CircleModel> list = App.activeRecordBase.findByColumn(
                    CircleModel.class, CamelNotationHelper.toSQLName("name"), name);
            // With several rows of the same name, only the first returned is used.
            if (!list.isEmpty()) {
                res = list.get(0);
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
        return res;
    }
}
