/*
 * ActiveRecord row that stores a Profile locally and converts it both ways. getProfile reads every
 * row through the shared App.activeRecordBase and returns the first, or null. copyProfileFields
 * fills this row from a Profile, and exportFields writes it back into a given Profile. The nodes
 * and interests lists are flattened with SQLHelper.arrayToString on the way in and rebuilt with
 * stringToArray on the way out, so those calls must stay paired. Both methods cover the same
 * fields, so a field added to one must be added to the other.
 */
package ru.ralvavio.iam.dbmodels;

import java.util.List;

import org.torvebex.activerecord.ActiveRecordBase;
import org.torvebex.activerecord.ActiveRecordException;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.models.Profile;

public class ProfileModel extends ActiveRecordBase {

    public String id;
    public String type;
    public String nodes;
    public String lang;
    public String name;
    public int visible;
    public Integer sex;
    public String birthday;
    public String about;
    public String status;
    public String profession;
    public String city;
    public Integer height;
    public Integer weight;
    public Integer figure;
    public Long date_last_activity;
    public Long date_last_access;
    public String date_mod;
    public String interests;

    /**
     * Only the first row from findAll is used, so the table acts as a single stored profile; an
     * empty table or an ActiveRecordException gives null, and the exception is printed.
     */
    public static ProfileModel getProfile() {
        ProfileModel res = null;
        // Reads the shared App.activeRecordBase directly, the same instance ApiAsyncTask waits for
        // before running background work.
        ActiveRecordBase arb = App.activeRecordBase;
        try {
            List<ProfileModel> list = arb.findAll(ProfileModel.class);
            if (!list.isEmpty()) {
                res = list.get(0);
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
        return res;
    }

    public void copyProfileFields(Profile profile) {
        id = profile.id;
        type = profile.type;
        // The list becomes one text column; exportFields turns it back into a list with
        // SQLHelper.stringToArray.
        nodes = SQLHelper.arrayToString(profile.nodes);
        lang = profile.lang;
        visible = profile.visible;
        name = profile.name;
        sex = profile.sex;
        birthday = profile.birthday;
        about = profile.about;
        status = profile.status;
        profession = profile.profession;
        city = profile.city;
        height = profile.height;
        weight = profile.weight;
        figure = profile.figure;
        date_last_activity = profile.date_last_activity;
        date_last_access = profile.date_last_access;
        date_mod = profile.date_mod;
        interests = SQLHelper.arrayToString(profile.interests);
    }

    /**
     * Writes into the caller's Profile instead of returning a new one; every field set in
     * copyProfileFields is overwritten here, nulls included.
     */
    public void exportFields(Profile res) {
        res.id = id;
        res.type = type;
        res.nodes = SQLHelper.stringToArray(nodes);
        res.lang = lang;
        res.visible = visible;
        res.name = name;
        res.sex = sex;
        res.birthday = birthday;
        res.about = about;
        res.status = status;
        res.profession = profession;
        res.city = city;
        res.height = height;
        res.weight = weight;
        res.figure = figure;
        res.date_last_activity = date_last_activity;
        res.date_last_access = date_last_access;
        res.date_mod = date_mod;
        res.interests = SQLHelper.stringToArray(interests);
    }
}
