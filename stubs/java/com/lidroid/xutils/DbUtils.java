/*
 * Stand-in for xUtils 2's DbUtils over android.database.sqlite: one table per entity class, a
 * column per field, keyed by the field marked @Id (or named id). Values go in as SQL parameters.
 * findAll and findById give null while the class has no table yet, as xUtils does.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DbUtils {
    private static final String DB_NAME = "xUtils.db";
    private final SQLiteDatabase database;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public static DbUtils create(Context context) {
        return new DbUtils(context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
    }

    public synchronized <T> List<T> findAll(Class<T> entityType) throws DbException {
        if (!tableExists(entityType)) {
            return null;
        }
        return query(entityType, null, null);
    }

    public synchronized <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        if (!tableExists(entityType) || idValue == null) {
            return null;
        }
        List<T> list = query(entityType, idField(entityType).getName() + "=?", new String[] { idValue.toString() });
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized void saveOrUpdate(Object entity) throws DbException {
        try {
            createTableIfNotExist(entity.getClass());
            ContentValues values = new ContentValues();
            for (Field f : fields(entity.getClass())) {
                Object v = f.get(entity);
                if (v == null) {
                    values.putNull(f.getName());
                } else if (v instanceof Boolean) {
                    values.put(f.getName(), ((Boolean) v) ? 1 : 0);
                } else {
                    values.put(f.getName(), v.toString());
                }
            }
            // The id is saved exactly as the entity holds it, since the key column is not declared
            // INTEGER, so two entities with the same id value, such as 0, replace each other;
            // xUtils instead auto-increments an int or long id on save and writes the new value
            // back into the entity.
            database.insertWithOnConflict(table(entity.getClass()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void delete(Object entity) throws DbException {
        if (!tableExists(entity.getClass())) {
            return;
        }
        try {
            Field id = idField(entity.getClass());
            database.delete(table(entity.getClass()), id.getName() + "=?", new String[] { String.valueOf(id.get(entity)) });
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private <T> List<T> query(Class<T> type, String where, String[] args) throws DbException {
        List<T> result = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = database.query(table(type), null, where, args, null, null, null);
            List<Field> fields = fields(type);
            while (cursor.moveToNext()) {
                T entity = newInstance(type);
                for (Field f : fields) {
                    int index = cursor.getColumnIndex(f.getName());
                    if (index >= 0 && !cursor.isNull(index)) {
                        f.set(entity, value(f.getType(), cursor.getString(index)));
                    }
                }
                result.add(entity);
            }
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private static <T> T newInstance(Class<T> type) throws Exception {
        java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Object value(Class<?> type, String s) {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(s);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(s);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(s);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(s);
        } else if (type == boolean.class || type == Boolean.class) {
            return "1".equals(s) || "true".equals(s);
        }
        return s;
    }

    private boolean tableExists(Class<?> type) throws DbException {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                    new String[] { table(type) });
            return cursor.moveToFirst();
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void createTableIfNotExist(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table(type)).append("\" (");
        String id = idField(type).getName();
        boolean first = true;
        for (Field f : fields(type)) {
            sql.append(first ? "" : ", ").append('"').append(f.getName()).append('"');
            if (f.getName().equals(id)) {
                sql.append(" PRIMARY KEY");
            }
            first = false;
        }
        database.execSQL(sql.append(')').toString());
    }

    private static String table(Class<?> type) {
        return type.getName().replace('.', '_').replace('$', '_');
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
                    continue;
                }
                Class<?> t = f.getType();
                // Fields of any other type, such as java.util.Date, are left out of the table and
                // never saved or loaded, where xUtils stores such types through its column
                // converters.
                if (t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    private static Field idField(Class<?> type) {
        Field byName = null;
        for (Field f : fields(type)) {
            if (f.isAnnotationPresent(Id.class)) {
                return f;
            }
            if (byName == null && ("id".equals(f.getName()) || "_id".equals(f.getName()))) {
                byName = f;
            }
        }
        if (byName == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Id field");
        }
        return byName;
    }
}
