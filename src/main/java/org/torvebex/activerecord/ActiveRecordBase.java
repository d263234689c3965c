package org.torvebex.activerecord;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the model classes and, through createInstance, the store that creates, finds and
 * deletes them. A model row is its public fields plus the _id row id. Booleans are stored as the
 * text "true"/"false" and a null String as the text "null"; both are read back as they were.
 */
public class ActiveRecordBase {

	private Database _database;
	private long _id;

	public ActiveRecordBase() {
	}

	public static ActiveRecordBase createInstance(Database database) throws ActiveRecordException {
		if (database == null || !database.isOpen())
			throw new ActiveRecordException("Database is not open");
		ActiveRecordBase res = new ActiveRecordBase();
		res._database = database;
		return res;
	}

	/**
	 * The _id row id; 0 until the entity is inserted or when it was not read from the database.
	 */
	public long getID() {
		return _id;
	}

	/**
	 * Inserts a new entity, updates one that already has a row id.
	 */
	public void save() throws ActiveRecordException {
		if (_id == 0) {
			insert();
			return;
		}
		try {
			getDatabase().update(getTableName(getClass()), getValues(), "_id = ?", new String[]{String.valueOf(_id)});
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	/**
	 * Always adds a new row and takes its row id.
	 */
	public void insert() throws ActiveRecordException {
		try {
			_id = getDatabase().insert(getTableName(getClass()), getValues());
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	public void delete() throws ActiveRecordException {
		try {
			getDatabase().delete(getTableName(getClass()), "_id = ?", new String[]{String.valueOf(_id)});
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	public <T extends ActiveRecordBase> T newEntity(Class<T> c) throws ActiveRecordException {
		try {
			T res = c.getDeclaredConstructor().newInstance();
			((ActiveRecordBase) res)._database = getDatabase();
			return res;
		} catch (ReflectiveOperationException e) {
			throw new ActiveRecordException(e);
		}
	}

	public <T extends ActiveRecordBase> T findByID(Class<T> c, long id) throws ActiveRecordException {
		List<T> list = find(c, "_id = ?", new String[]{String.valueOf(id)});
		return list.isEmpty() ? null : list.get(0);
	}

	public <T extends ActiveRecordBase> List<T> findAll(Class<T> c) throws ActiveRecordException {
		return find(c, null, null);
	}

	public <T extends ActiveRecordBase> List<T> find(Class<T> c, String whereClause, String[] whereArgs) throws ActiveRecordException {
		return find(c, false, whereClause, whereArgs, null, null, null, null);
	}

	/**
	 * Arguments as in SQLiteDatabase.query; limit is "count" or "offset, count".
	 */
	public <T extends ActiveRecordBase> List<T> find(Class<T> c, boolean distinct, String whereClause, String[] whereArgs,
			String groupBy, String having, String orderBy, String limit) throws ActiveRecordException {
		try {
			return readAll(c, getDatabase().query(distinct, getTableName(c), whereClause, whereArgs, groupBy, having, orderBy, limit));
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	/**
	 * column is an SQL column name, as given by CamelNotationHelper.toSQLName.
	 */
	public <T extends ActiveRecordBase> List<T> findByColumn(Class<T> c, String column, String value) throws ActiveRecordException {
		return find(c, column + " = ?", new String[]{value});
	}

	/**
	 * Maps the rows of any SELECT to entities; columns without a matching field are ignored.
	 */
	public <T extends ActiveRecordBase> List<T> rawQuery(Class<T> c, String sql) throws ActiveRecordException {
		try {
			return readAll(c, getDatabase().rawQuery(sql));
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	public <T extends ActiveRecordBase> int delete(Class<T> c, String whereClause, String[] whereArgs) throws ActiveRecordException {
		try {
			return getDatabase().delete(getTableName(c), whereClause, whereArgs);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	public <T extends ActiveRecordBase> int deleteByColumn(Class<T> c, String column, String value) throws ActiveRecordException {
		return delete(c, column + " = ?", new String[]{value});
	}

	private Database getDatabase() throws ActiveRecordException {
		if (_database == null)
			throw new ActiveRecordException("Entity is not attached to a database");
		return _database;
	}

	private static String getTableName(Class<?> c) {
		return CamelNotationHelper.toSQLName(c.getSimpleName());
	}

	private ContentValues getValues() throws ActiveRecordException {
		ContentValues values = new ContentValues();
		try {
			for (Field f : DatabaseBuilder.getColumnFields(getClass())) {
				String column = CamelNotationHelper.toSQLName(f.getName());
				Class<?> t = f.getType();
				Object v = f.get(this);
				if (t == String.class || t == boolean.class)
					values.put(column, String.valueOf(v));
				else if (v == null)
					values.putNull(column);
				else if (t == int.class || t == Integer.class)
					values.put(column, (Integer) v);
				else if (t == long.class || t == Long.class)
					values.put(column, (Long) v);
				else
					throw new ActiveRecordException("Unsupported type " + t.getName() + " of field " + f.getName());
			}
		} catch (IllegalAccessException e) {
			throw new ActiveRecordException(e);
		}
		return values;
	}

	private <T extends ActiveRecordBase> List<T> readAll(Class<T> c, Cursor cursor) throws ActiveRecordException {
		List<T> res = new ArrayList<T>();
		try {
			List<Field> fields = DatabaseBuilder.getColumnFields(c);
			int[] indexes = new int[fields.size()];
			for (int i = 0; i < indexes.length; i++)
				indexes[i] = cursor.getColumnIndex(CamelNotationHelper.toSQLName(fields.get(i).getName()));
			int idIndex = cursor.getColumnIndex("_id");
			while (cursor.moveToNext()) {
				T entity = newEntity(c);
				if (idIndex >= 0)
					((ActiveRecordBase) entity)._id = cursor.getLong(idIndex);
				for (int i = 0; i < indexes.length; i++) {
					if (indexes[i] >= 0)
						setField(entity, fields.get(i), cursor, indexes[i]);
				}
				res.add(entity);
			}
		} catch (IllegalAccessException e) {
			throw new ActiveRecordException(e);
		} finally {
			cursor.close();
		}
		return res;
	}

	private static void setField(Object entity, Field f, Cursor cursor, int index) throws IllegalAccessException {
		Class<?> t = f.getType();
		boolean isNull = cursor.isNull(index);
		if (t == String.class) {
			String s = isNull ? null : cursor.getString(index);
			f.set(entity, "null".equals(s) ? null : s);
		} else if (t == boolean.class) {
			f.setBoolean(entity, !isNull && "true".equals(cursor.getString(index)));
		} else if (t == int.class) {
			f.setInt(entity, isNull ? 0 : cursor.getInt(index));
		} else if (t == Integer.class) {
			f.set(entity, isNull ? null : Integer.valueOf(cursor.getInt(index)));
		} else if (t == long.class) {
			f.setLong(entity, isNull ? 0 : cursor.getLong(index));
		} else if (t == Long.class) {
			f.set(entity, isNull ? null : Long.valueOf(cursor.getLong(index)));
		}
	}
}
