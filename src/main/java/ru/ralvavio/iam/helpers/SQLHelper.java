/*
 * Packs string lists and arrays into one JSON array string with Gson, and unpacks them back. Null
 * input maps to null in the array methods.
 */
package ru.ralvavio.iam.helpers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SQLHelper {
    
    public static String listToString(List<?> list) {
        //Need to store the nulls.
        List<String> r = new ArrayList<String>();
        for (Object o : list) {
            // Nulls are kept as JSON null so positions survive a round trip, for example ["a",
            // null] becomes [\"a\",null]. Other elements are stored by toString, so they come back
            // as strings.
            r.add((o == null) ? null : o.toString());
        }
        Gson gson = new Gson();
        return gson.toJson(r);
    }
    
    public static ArrayList<String> stringToList(String s) {
        //Using GSON.
        Gson gson = new Gson();
        return gson.fromJson(s, new TypeToken<ArrayList<String>>(){}.getType());
    }
    
    public static String arrayToString(String[] alist) {
        return (alist == null) ? null : listToString(Arrays.asList(alist));
    }
    
    public static String[] stringToArray(String s) {
        // A null string gives a null array, which mirrors arrayToString.
        if (s == null) return null;
        
        ArrayList<String> list = stringToList(s);
        return list.toArray(new String[0]);
    }
}
