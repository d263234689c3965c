package org.torvebex.activerecord;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes the schema of one database: a table per model class, named by
 * CamelNotationHelper.toSQLName(class.getSimpleName()), with an INTEGER PRIMARY KEY _id column and
 * one column per public instance field.
 */
public class DatabaseBuilder {

	public interface SchemaEventsListener {
		void onCreate(SQLiteDatabase db);

		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	/**
	 * An index on the table of modelClass; columns are field names.
	 */
	public static class Index {
		final Class<?> modelClass;
		final String indexName;
		final String[] columns;

		public Index(Class<?> modelClass, String indexName, String... columns) {
			this.modelClass = modelClass;
			this.indexName = indexName;
			this.columns = columns;
		}
	}

	final String _databaseName;
	final List<Index> indexes = new ArrayList<Index>();
	SchemaEventsListener mSchemaEventsListener;
	private final Map<String, Class<? extends ActiveRecordBase>> _classes =
			new LinkedHashMap<String, Class<? extends ActiveRecordBase>>();

	public DatabaseBuilder(String databaseName) {
		_databaseName = databaseName;
	}

	public void addClass(Class<? extends ActiveRecordBase> c) {
		_classes.put(CamelNotationHelper.toSQLName(c.getSimpleName()), c);
	}

	public void addIndex(Index index) {
		indexes.add(index);
	}

	public void setSchemaEventsListener(SchemaEventsListener listener) {
		mSchemaEventsListener = listener;
	}

	/**
	 * Table names in the order the classes were added.
	 */
	public String[] getTables() {
		return _classes.keySet().toArray(new String[0]);
	}

	public String getSQLCreate(String table) throws ActiveRecordException {
		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (_id INTEGER PRIMARY KEY");
		for (Field f : getColumnFields(getModelClass(table))) {
			sb.append(", ").append(CamelNotationHelper.toSQLName(f.getName())).append(' ').append(getSQLType(f));
		}
		return sb.append(')').toString();
	}

	public List<String> getSQLAddCollumn(String table) throws ActiveRecordException {
		List<String> res = new ArrayList<String>();
		for (Field f : getColumnFields(getModelClass(table))) {
			res.add("ALTER TABLE " + table + " ADD COLUMN " + CamelNotationHelper.toSQLName(f.getName()) + " " + getSQLType(f));
		}
		return res;
	}

	private Class<? extends ActiveRecordBase> getModelClass(String table) throws ActiveRecordException {
		Class<? extends ActiveRecordBase> c = _classes.get(table);
		if (c == null)
			throw new ActiveRecordException("Unknown table " + table);
		return c;
	}

	/**
	 * The persisted fields of a model: public, not static, final or transient.
	 */
	static List<Field> getColumnFields(Class<?> c) {
		List<Field> res = new ArrayList<Field>();
		for (Field f : c.getFields()) {
			int m = f.getModifiers();
			if (!Modifier.isStatic(m) && !Modifier.isFinal(m) && !Modifier.isTransient(m))
				res.add(f);
		}
		return res;
	}

	/**
	 * Numbers are INTEGER so they compare and sort as numbers; booleans are stored as the text
	 * "true"/"false", hence TEXT.
	 */
	private static String getSQLType(Field f) throws ActiveRecordException {
		Class<?> t = f.getType();
		if (t == String.class || t == boolean.class)
			return "TEXT";
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class)
			return "INTEGER";
		throw new ActiveRecordException("Unsupported type " + t.getName() + " of field " + f.getName());
	}
}
