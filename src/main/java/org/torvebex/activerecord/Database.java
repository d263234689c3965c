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

    private static final Map<String, DatabaseBuilder> sBuilders = new HashMap<String, DatabaseBuilder>();

    private final DatabaseOpenHelper mHelper;
    private SQLiteDatabase mDb;

    private Database(DatabaseOpenHelper helper) {
        mHelper = helper;
    }

    /**
     * Registers the builder under its database name; createInstance looks it up by that name.
     */
    public static void setBuilder(DatabaseBuilder builder) {
        synchronized (sBuilders) {
            sBuilders.put(builder.mDatabaseName, builder);
        }
    }

    public static DatabaseBuilder getBuilder(String databaseName) {
        synchronized (sBuilders) {
            return sBuilders.get(databaseName);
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
            mDb = mHelper.getWritableDatabase();
        } catch (SQLException e) {
            throw new ActiveRecordException(e);
        }
    }

    public boolean isOpen() {
        return mDb != null && mDb.isOpen();
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public void execute(String sql) {
        mDb.execSQL(sql);
    }

    public Cursor rawQuery(String sql) {
        return mDb.rawQuery(sql, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs) throws ActiveRecordException {
        try {
            return mDb.query(table, columns, selection, selectionArgs, null, null, null);
        } catch (SQLException e) {
            throw new ActiveRecordException(e);
        }
    }

    Cursor query(boolean distinct, String table, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return mDb.query(distinct, table, null, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    long insert(String table, ContentValues values) {
        return mDb.insertOrThrow(table, "_id", values);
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
        return mDb.update(table, v, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }
}
