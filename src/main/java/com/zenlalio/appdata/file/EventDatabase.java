/*
 * Wraps the SQLite database from DatabaseHelper in a process-wide singleton with two tables:
 * table_event rows of id and eventData, and table_map key/value pairs. Each public method is
 * synchronized on the instance. It opens the handle through openDatabase and releases it in a
 * finally block through closeDatabase. These two reference-count users with openCount and close
 * the handle only when the count returns to zero. Event inserts are skipped while
 * ConfigUtil.canSaveEvent reports too little storage.
 */
package com.zenlalio.appdata.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class EventDatabase {
	private static Context appContext;

	private static EventDatabase instance;

	private static DatabaseHelper dbHelper;

	private AtomicInteger openCount = new AtomicInteger();

	private SQLiteDatabase database;

	private EventDatabase() {
	}

	public static EventDatabase getInstance(Context context) {

		// Every call replaces the static helper and context with ones from the caller's context,
		// even when the instance already exists. insertEvent later checks storage with that stored
		// context.
		dbHelper = DatabaseHelper.getInstance(context);
		appContext = context;

		if (instance == null) {
			synchronized (EventDatabase.class) {
				if (instance == null) {
					instance = new EventDatabase();
				}
			}
		}
		return instance;
	}

	private SQLiteDatabase openDatabase() {
		// A new writable handle is fetched when the count goes from 0 to 1, or when no handle has
		// been obtained yet; otherwise the open one is reused.
		if (openCount.incrementAndGet() == 1 || database == null) {
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}

	private void closeDatabase() {
		// Closes only when the last user releases it, so each openDatabase call must be matched by
		// exactly one closeDatabase.
		if (openCount.decrementAndGet() == 0 && database != null) {
			database.close();
		}
	}

	public synchronized final long insertEvent(String key, String data) {
		long rowId = 0;
		// Returns 0 without opening the database when the storage check fails.
		if (!ConfigUtil.canSaveEvent(appContext)) {
			Logger.warn("AppDataDbProxy",
					"avaliable internal memory is insufficient.");
			return rowId;
		}
		ContentValues values = new ContentValues();
		values.put("id", key);
		values.put("eventData", data);
		database = openDatabase();
		try {
			// An exception is logged and leaves rowId at 0; SQLiteDatabase.insert itself returns
			// -1 when an insert fails.
			rowId = database.insert("table_event", null, values);
		} catch (Exception e) {
			Logger.warn("SQLERROR",
					new StringBuilder("insert：").append(e.getMessage())
							.toString());
		} finally {
			closeDatabase();
		}
		return rowId;
	}

	public synchronized final Map<String, String> queryAllEvents() {
		Map<String, String> eventmap = new HashMap<String, String>();
		Cursor cursor = null;
		String[] columns = new String[] { "id", "eventData" };
		try {
			database = openDatabase();
			// A null cursor returns null rather than an empty map; the finally block still
			// releases the handle.
			if ((cursor = this.database.query("table_event", columns, null,
					null, null, null, null)) == null) {
				return null;
			}
			String id;
			String eventData;
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				id = cursor.getString(cursor.getColumnIndex("id"));
				eventData = cursor.getString(cursor.getColumnIndex("eventData"));
				// Rows are keyed by id in a HashMap, so the result's iteration order does not
				// follow table order.
				eventmap.put(id, eventData);
			}
			cursor.close();

		} catch (Exception e) {
			// On an exception, the rows read so far are returned.
			Logger.warn("SQLERROR",
					new StringBuilder("In SQLDA：").append(e.getMessage())
							.toString());
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
		return eventmap;
	}

	public synchronized final boolean putMapValue(String key, long data) {
		StringBuffer sql = new StringBuffer();
		sql.append("REPLACE INTO ");
		sql.append("table_map");
		sql.append(" ( ");
		sql.append("key");
		sql.append(" , ");
		sql.append("value");
		sql.append(" ) VALUES (?,?)");
		try {
			database = openDatabase();
			// Key and value are bound as arguments; the long is passed as its decimal string, so
			// 38 becomes "38".
			database.execSQL(sql.toString(), new String[] { key,
					new StringBuilder().append(data).toString() });
		} catch (Exception e) {
			Logger.warn("SQLERROR",
					new StringBuilder("In SQLDA：").append(e.getMessage())
							.append(sql).toString());
			e.printStackTrace();
			return false;
		} finally {
			closeDatabase();
		}

		return true;
	}

	public synchronized final int countEvents() {
		int result = 0;
		String sql = "select count(id) from table_event";
		Cursor cursor = null;
		try {
			database = openDatabase();
			// Returns 0 for a null cursor or any error, so an error looks the same as an empty
			// table.
			if ((cursor = database.rawQuery(sql, null)) == null) {
				return 0;
			}
			cursor.moveToFirst();
			result = cursor.getInt(0);
			cursor.close();

		} catch (Exception e) {
			Logger.warn("SQLERROR",
					new StringBuilder("In SQLDA：").append(e.getMessage())
							.append(sql).toString());
			e.printStackTrace();
			return 0;
		} finally {
			closeDatabase();
		}
		return result;
	}

	public synchronized final long getMapValue(String key) {
		long result = 0L;
		Cursor c = null;
		StringBuffer sql = new StringBuffer();
		sql.append("select (");
		sql.append("value");
		sql.append(") from ");
		sql.append("table_map");
		// the key is bound as a query argument
		sql.append(" where key = ?");

		try {
			database = openDatabase();
			c = database.rawQuery(sql.toString(),
					new String[] { key });
			if (c == null) {
				return 0;
			} else {
				// A missing key leaves result at 0, the same value returned on error.
				c.moveToFirst();
				if (c.getCount() > 0)
					result = c.getLong(0);
				c.close();
			}
		} catch (Exception e) {
			Logger.warn("SQLERROR",
					new StringBuilder("In SQLDA：").append(e.getMessage())
							.append(sql.toString()).toString());
			e.printStackTrace();
			return 0L;
		} finally {
			closeDatabase();
		}
		return result;
	}
	
	/**
	 * ids is placed directly inside "id in (...)", so callers must pass a comma-separated list of
	 * valid SQL values. Returns false when the delete throws.
	 */
	public synchronized final boolean deleteEvents(String ids) {
		// Null or empty ids return false before the database is opened. A delete that runs returns
		// true even if no row matched.
		if (TextUtils.isEmpty(ids)) {
			Logger.warn("AppDataDbProxy", "[deleteEvent] ids is null");
			return false;
		}
		try {
			database = openDatabase();
			String whereClause = "id in (" + ids + ")";
			this.database.delete("table_event", whereClause, null);
		} catch (Exception e) {
			Logger.error("AppDataDbProxy", "[deleteEvent] error", e);
			return false;
		} finally {
			closeDatabase();
		}
		return true;
	}
}
