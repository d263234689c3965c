package org.torvebex.activerecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * One SQLite database opened through DatabaseOpenHelper with the schema of its DatabaseBuilder.
 */
public class Database {

	private static final Map<String, DatabaseBuilder> _builders = new HashMap<String, DatabaseBuilder>();

	private final DatabaseOpenHelper _helper;
	private SQLiteDatabase _db;

	private Database(DatabaseOpenHelper helper) {
		_helper = helper;
	}

	/**
	 * Registers the builder under its database name; createInstance looks it up by that name.
	 */
	public static void setBuilder(DatabaseBuilder builder) {
		synchronized (_builders) {
			_builders.put(builder._databaseName, builder);
		}
	}

	public static DatabaseBuilder getBuilder(String databaseName) {
		synchronized (_builders) {
			return _builders.get(databaseName);
		}
	}

	public static Database createInstance(Context ctx, String databaseName, int version) throws ActiveRecordException {
		DatabaseBuilder builder = getBuilder(databaseName);
		if (builder == null)
			throw new ActiveRecordException("No DatabaseBuilder set for " + databaseName);
		return new Database(new DatabaseOpenHelper(ctx, databaseName, version, builder));
	}

	/**
	 * Opens the database for writing, creating or upgrading the schema when needed.
	 */
	public void open() throws ActiveRecordException {
		try {
			_db = _helper.getWritableDatabase();
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	public boolean isOpen() {
		return _db != null && _db.isOpen();
	}

	public void beginTransaction() {
		_db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		_db.setTransactionSuccessful();
	}

	public void endTransaction() {
		_db.endTransaction();
	}

	public void execute(String sql) {
		_db.execSQL(sql);
	}

	public Cursor rawQuery(String sql) {
		return _db.rawQuery(sql, null);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs) throws ActiveRecordException {
		try {
			return _db.query(table, columns, selection, selectionArgs, null, null, null);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	Cursor query(boolean distinct, String table, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return _db.query(distinct, table, null, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	long insert(String table, ContentValues values) {
		return _db.insertOrThrow(table, "_id", values);
	}

	/**
	 * Boolean values are written as the text "true"/"false", the form the model rows use.
	 */
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		ContentValues v = new ContentValues(values);
		for (String key : values.keySet()) {
			Object o = values.get(key);
			if (o instanceof Boolean)
				v.put(key, o.toString());
		}
		return _db.update(table, v, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return _db.delete(table, whereClause, whereArgs);
	}
}
