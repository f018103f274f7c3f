/* Static access to the app's DbUtils database; a DbException is logged and swallowed. */
package com.android.yuu1.database;

import com.android.yuu1.App;
import com.android.yuu1.util.L;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method is static and catches DbException itself, so callers never see one.
 */
public final class DatabaseHelper {

    private DatabaseHelper() {
    }

    /**
     * Looked up on every call, so each operation uses whatever database the App instance holds at
     * that moment.
     */
    private static DbUtils db() {
        return App.getInstance().getDatabase();
    }

    /** Never null: empty before the table exists or on error. */
    public static <T> List<T> findAll(Class<T> type) {
        try {
            List<T> list = db().findAll(type);
            if (list != null) {
                return list;
            }
        } catch (DbException e) {
            L.e("findAll:" + e);
        }
        // Reached both when DbUtils returns null and after a logged DbException; a fresh ArrayList
        // each time, so a caller may add to it.
        return new ArrayList<T>();
    }

    /** null when the row (or its table) does not exist. */
    public static <T> T findById(Class<T> type, Object id) {
        try {
            return db().findById(type, id);
        } catch (DbException e) {
            L.e("findById:" + e);
            // An error and a missing row look the same to the caller.
            return null;
        }
    }

    /**
     * Failures are only logged; the caller gets no sign that the write was lost.
     */
    public static void saveOrUpdate(Object entity) {
        try {
            db().saveOrUpdate(entity);
        } catch (DbException e) {
            L.e("saveOrUpdate:" + e);
        }
    }

    /**
     * As with saveOrUpdate, a failed delete is only logged, and the row stays.
     */
    public static void delete(Object entity) {
        try {
            db().delete(entity);
        } catch (DbException e) {
            L.e("delete:" + e);
        }
    }
}
