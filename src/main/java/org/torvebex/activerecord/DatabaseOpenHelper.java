/*
 * Builds and migrates a SQLite schema from the table and index definitions held by a
 * DatabaseBuilder. On first creation it runs each table's CREATE statement and then creates the
 * indexes. On a version change it runs the builder's add-column statements for each table, then
 * each CREATE statement, then drops the explicitly defined indexes and recreates them. Statements
 * that fail with SQLException during the upgrade are skipped, so one failure does not stop the
 * rest. Both paths stamp the version and then notify the builder's schema listener, if one is set.
 */
package org.torvebex.activerecord;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;
import java.util.Locale;

class DatabaseOpenHelper extends SQLiteOpenHelper {
	DatabaseBuilder _builder;
	int _version;
	
	public DatabaseOpenHelper(Context ctx, String databaseName, int version, DatabaseBuilder builder) {
		super(ctx, databaseName, null, version);
		_builder = builder;
		_version = version;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("-TAG-", "DB onCreate");
		Log.d("-TAG-", "DB onCreate 2");
		for (String table : _builder.getTables()) {
			String sqlStr = null; 
			try {
				sqlStr = _builder.getSQLCreate(table);
			} catch (ActiveRecordException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
			// A builder error leaves sqlStr null, so that table is logged and skipped while the
			// remaining tables are still created.
			if (sqlStr != null)
				db.execSQL(sqlStr);
		}
		createIndexes(db);
		db.setVersion(_version);
		if (_builder.mSchemaEventsListener != null)
			_builder.mSchemaEventsListener.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("-TAG-", "DB onUpgrade");
		for (String table : _builder.getTables()) {
			try {
				List<String> queries = _builder.getSQLAddCollumn(table);
				for (String q: queries) {
					try {
						db.execSQL(q);
					} catch (SQLException e) {
					}
				}
			} catch (ActiveRecordException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
		for (String table : _builder.getTables()) {
			String sqlStr = null; 
			try {
				sqlStr = _builder.getSQLCreate(table);
			} catch (ActiveRecordException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
			if (sqlStr != null)
				try {
					db.execSQL(sqlStr);
				} catch (SQLException e) {
					//ignore if the database table already exists
				}
		}		
		// The drop runs before the create so that index names from the previous schema do not
		// clash with the new CREATE INDEX statements.
		deleteIndexes(db);
		createIndexes(db);
		db.setVersion(_version);
		if (_builder.mSchemaEventsListener != null)
			_builder.mSchemaEventsListener.onUpgrade(db, oldVersion, newVersion);
	}
	
	private void createIndexes(SQLiteDatabase db){
		for(DatabaseBuilder.Index index:_builder.indexes){
			String fields = "";
			for(String f : index.columns){
				fields += ", " + CamelNotationHelper.toSQLName(f);
			}
			// Strips the leading separator: for two columns the string is ", x, y" before trimming
			// and "x, y" after it.
			fields = fields.substring(2);
			String q = String.format(Locale.US, "CREATE INDEX %s ON %s (%s)",
					index.indexName,
					CamelNotationHelper.toSQLName(index.modelClass.getSimpleName()),
					fields);
			try{db.execSQL(q);}catch(SQLException e){}
		}
	}
	private void deleteIndexes(SQLiteDatabase db){
		try{
			// SQLite stores a null sql for indexes it creates itself, so only explicitly created
			// indexes are selected for dropping.
			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'index' AND sql IS NOT NULL;", null);
			try{
				while(c.moveToNext()){
					db.execSQL("DROP INDEX " + c.getString(0));
				}
			}finally{
				c.close();
			}
		}catch(SQLException e){}		
	}
}
