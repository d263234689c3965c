/*
 * Wraps one private SharedPreferences file with typed getters and setters, string-array helpers,
 * and Gson storage of objects as JSON strings. init(Context) must run first; the preferences and
 * one shared editor are then opened on first use. Each setter commits immediately, and each getter
 * returns a fixed default when the key is absent: null, 0, false, 0.0f or 0L.
 */
package ru.ralvavio.iam.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Prefs {

	public static final String STORAGE_NAME = "ApplicationPrefs"; 

	/**
	 * Opened lazily by init(); the single editor serves every write.
	 */
	private static SharedPreferences settings = null;
	private static SharedPreferences.Editor editor = null;
	private static Context context = null;

	public static void init(Context cntxt){
		context = cntxt;
	}

	/**
	 * Relies on the context stored by init(Context); if that was never called, the context is null
	 * and this throws a NullPointerException.
	 */
	private static void init(){
		settings = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
	}

	// add string property
	public static void addStringProperty(String name, String value){
		if (settings == null || editor == null){
			init();
		}
		editor.putString(name, value);
		// commit writes synchronously, so the value is persisted when the method returns.
		editor.commit();
	}

	// get string property
	public static String getStringProperty(String name){
		if (settings == null || editor == null){
			init();
		}
		return settings.getString(name, null);
	}	

	// add integer property
	public static void addIntProperty(String name, Integer value){
		if (settings == null || editor == null){
			init();
		}
		editor.putInt(name, value);
		editor.commit();
	}

	// get integer property
	public static int getIntProperty(String name){
		if (settings == null || editor == null){
			init();
		}
		return settings.getInt(name, 0);
	}

	// add boolean property
	public static void addBooleanProperty(String name, Boolean value){
		if (settings == null || editor == null){
			init();
		}
		editor.putBoolean(name, value);
		editor.commit();
	}

	// get boolean property
	public static boolean getBooleanProperty(String name){
		if (settings == null || editor == null){
			init();
		}
		return settings.getBoolean(name, false);
	}

	// add float property
	public static void addFloatProperty(String name, Float value){
		if (settings == null || editor == null){
			init();
		}
		editor.putFloat(name, value);
		editor.commit();
	}

	// get float property
	public static float getFloatProperty(String name){
		if (settings == null || editor == null){
			init();
		}
		return settings.getFloat(name, 0.0f);
	}
	
	// add long property
	public static void addLongProperty(String name, Long value){
		if (settings == null || editor == null){
			init();
		}
		editor.putLong(name, value);
		editor.commit();
	}

	// get long property
	public static long getLongProperty(String name){
		if (settings == null || editor == null){
			init();
		}
		return settings.getLong(name, 0L);
	}

	public static boolean containsKey(String name){
		if (settings == null || editor == null){
			init();
		}
		return settings.contains(name);
	}

	public static void deleteKey(String key){
		// containsKey also opens the editor used on the next line when it is not yet set.
		if (containsKey(key)){
			editor.remove(key).commit();
		}
	}

	public static void clear(){
		if (settings == null || editor == null){
			init();
		}
		editor.clear().commit();
	}

	/**
	 * Only true tags the analytics tracker with the profile-user custom dimension; false removes
	 * the flag key, which then reads back as false.
	 */
	public static void setProfileActivated(boolean value){
		if (value){
			addBooleanProperty("profile_is_activated", true);
		} else {
			deleteKey("profile_is_activated");
		}

		if (value){
			EasyTracker.getTracker().setCustomDimension(1, "profile-user");
		}
	}

	/**
	 * Stores a list as a size key plus one key per element; saving ["a","b"] under "x" writes
	 * x_size = 2, x_0 = "a" and x_1 = "b". A previous list is cleared first so no stale elements
	 * remain.
	 */
	public static void saveArray(List<String> array, String arrayName) {
		if (containsKey( arrayName + "_size")) {
			clearArray(arrayName);
		}
		addIntProperty(arrayName + "_size", array.size());
		for(int i=0;i<array.size();i++){ 
			editor.putString(arrayName + "_" + i, array.get(i));
		}
		editor.commit();
	}

	/**
	 * Returns an empty list when no size key exists; element keys that are missing come back as
	 * null entries.
	 */
	public static List<String> loadArray(String arrayName) {
		List<String> array = new ArrayList<String>();
		
		if (containsKey(arrayName + "_size")){
			int size = getIntProperty(arrayName + "_size");
			for(int i=0;i<size;i++) {
				array.add(getStringProperty(arrayName + "_" + i));
			}
		}

		return array;
	}

	/**
	 * Element keys are removed in one commit before the size key, so loadArray finds nothing
	 * afterward.
	 */
	public static void clearArray(String arrayName){
		if (containsKey(arrayName + "_size")){
			int size = getIntProperty(arrayName + "_size");
			for(int i=0;i<size;i++) {
				editor.remove(arrayName + "_" + i);
			}
			editor.commit();
			deleteKey(arrayName + "_size");
		}
	}
	
	/**
	 * Returns null when the key is absent; otherwise Gson parses the stored JSON into the given
	 * type, such as a TypeToken list type.
	 */
	public static <T> T getJsonizable(String key, Type collectionType){
		String s = getStringProperty(key);
		T res = null;
		if (s != null){
			Gson gson = new Gson();
			res = gson.fromJson(s, collectionType);
		}
		return res;
	}
	
	/**
	 * Serializes any object to JSON and stores it as a string under the key, overwriting the
	 * previous value.
	 */
	public static void setJsonizable(String key, Object array){
		Gson gson = new Gson();
		String s = gson.toJson(array);
		Prefs.addStringProperty(key, s);
	}
}
