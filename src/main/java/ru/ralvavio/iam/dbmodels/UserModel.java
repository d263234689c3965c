/*
 * ActiveRecord row holding a user's profile fields and local flags, with equality by getID() and a
 * static lookup by the string id column.
 */
package ru.ralvavio.iam.dbmodels;

import java.util.List;

import org.torvebex.activerecord.ActiveRecordBase;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;

public class UserModel extends ActiveRecordBase {

    public String id;
    public String type;
    public String lang;
    public String name;
    public String last_update_date;
    public long lastServerResponseDate;
    public Integer visible;
    public Integer sex;
    public Integer age;
    public Long distance;
    public Integer mutual;
    public Long distanceInFlyMode;
    public String about;
    public String profession;
    public Integer weight;
    public Integer height;
    public Integer figure;
    public Long date_last_activity;
    public Long date_last_access;
    public String status;
    public String note;
    public String version;
    public String date_mod;
    public boolean ban;
    public boolean favorite;

    /**
     * Starts false on each new instance and, as a public field, is set directly by callers.
     */
    public boolean m_notLoadedProfile = false;

    @Override
    public boolean equals(Object o) {
        // Equality uses getID() only, so two rows with matching record ids are equal even if their
        // fields differ; the string id field plays no part.
        return o != null && o instanceof UserModel && this.getID() == ((UserModel) o).getID();
    }

    /**
     * Returns the first row whose id column equals the given string. It returns null when none
     * matches or when the lookup throws ActiveRecordException, which is printed.
     */
    public static UserModel findById(String id) {
        UserModel res = null;
        ActiveRecordBase arb = App.activeRecordBase;
        try {
            // The column name goes through CamelNotationHelper.toSQLName, as in
            // CircleModel.findByName.
            List<UserModel> list = arb.findByColumn(UserModel.class, CamelNotationHelper.toSQLName("id"), id);
            if (!list.isEmpty()) {
                res = list.get(0);
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
        return res;
    }
}
