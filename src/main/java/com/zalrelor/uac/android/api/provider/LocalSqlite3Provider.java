/*
 * Stores one text-serialized TKT entity per application id in a single SQLite table, through one
 * process-wide instance built on SQLiteOpenHelper. getTKT, putTKT and removeTKT each lock the
 * instance, open the database, run private query, insert or delete helpers, and close the database
 * in a finally block, so every call opens and closes its own database. putTKT deletes matching
 * rows before inserting, so a successful put replaces the earlier value. Every other Provider
 * method only logs a warning and returns null or true.
 */
package com.zalrelor.uac.android.api.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.zalrelor.uac.android.common.provider.Provider;
import com.zalrelor.uac.android.common.provider.RTKTEntity;
import com.zalrelor.uac.android.common.provider.TKTEntity;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.TextUtils;

import java.util.List;
import java.util.Set;

/**
 * metadatas provider for application, usually we use sqlite3 DB to store it.
 */
public class LocalSqlite3Provider extends SQLiteOpenHelper implements Provider {
    private static final String TAG = "LocalSqlite3Provider";
    
    /**
     * Passed to the helper as the schema version; raising it makes onUpgrade drop and recreate the
     * table, which discards every stored TKT.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "uac4app.db";
    
    /**
     * Rows are looked up by the pair (appId, name), with the value kept as TEXT; no unique
     * constraint covers that pair.
     */
    private static final String TABLE_METADATA = "user_online";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_APPID = "appId";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_VALUE = "value";
    
    /**
     * key for tkt entity
     */
    private static final String KEY_TKT = "user.tkt";
    
    /**
     * meta data provider instance
     */
    private static Provider provider = null;
    
    /**
	 * private constructor for application meta provider
	 */
	private LocalSqlite3Provider(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * get or create application meta provider
	 */
	public static synchronized Provider get(Context context) {
		// Lazily created under the class lock, so concurrent first calls still build only one
		// instance; later callers' contexts are ignored.
		if(null == provider) {
			// The application context is passed to the helper, so the instance does not keep the
			// caller's own context.
			Context appctx = context.getApplicationContext();
			provider = new LocalSqlite3Provider(appctx);
		}
		
		return provider;
	}
	
	/**
	 * re-create the meta data table
	 */
	private boolean recreateTables(SQLiteDatabase db) {
		// user online info
		StringBuffer sql = new StringBuffer();
		// Dropping first lets the same routine serve both first creation and upgrade, where the
		// old table already exists.
		sql.append("DROP TABLE IF EXISTS ").append(TABLE_METADATA);
		db.execSQL(sql.toString());
		StringBuffer metaData = new StringBuffer();
		// An INTEGER PRIMARY KEY column aliases SQLite's rowid, so _id is assigned on insert and
		// needs no value in putMeta.
		metaData.append("CREATE TABLE ").append(TABLE_METADATA).append(" (")
			.append(COLUMN_ID).append(" INTEGER PRIMARY KEY, ")
			.append(COLUMN_APPID).append(" TEXT, ")
			.append(COLUMN_NAME).append(" TEXT, ")
			.append(COLUMN_VALUE).append(" TEXT")
			.append(");");
		db.execSQL(metaData.toString());

		return true;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		recreateTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// upgrade database if necessary 
		if(newVersion != oldVersion) {
			// Any version change is handled by dropping the data instead of migrating it.
			recreateTables(db);
		}
	}
	
	@Override
	public TKTEntity getTKT(String appId) {
	    synchronized (this) {
	        // The database is closed in the finally block after each call, so the next call opens
	        // it again.
	        SQLiteDatabase db = getReadableDatabase();
	        try {
	            String json = null;
	            // check meta data for TKT
	            if(isMetaPresent(db, appId, KEY_TKT)) {
	                json = getMeta(db, appId, KEY_TKT);
	            }
	            else {
	                return null;
	            }
	            
	            return TKTEntity.parse(json);
	            
	        }
            finally {
                // Closing happens while the instance lock is held, so none of the three TKT
                // methods can have the shared database closed while another is using it.
                close(db);
            }
	    }
	}
	
	@Override
	public boolean putTKT(String appId, TKTEntity tkt) {
		// Validation runs before taking the lock; a rejected call touches no database.
		if(TextUtils.isEmpty(appId) || null == tkt) {
			LogUtil.e(TAG, "put tkt failed(illegal paramter)");
			return false;
		}
		
        synchronized (this) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // remove old entry and put new data
                removeMeta(db, appId, KEY_TKT);
                // The stored value is tkt.toString(); getTKT turns it back into an entity with
                // TKTEntity.parse.
                return putMeta(db, appId, KEY_TKT, tkt.toString());
            }
            finally {
                close(db);
            }
        }
	}
	
	@Override
	public boolean removeTKT(String appId) {
        synchronized (this) {
            SQLiteDatabase db = getWritableDatabase();
            
            try {
                // Reports whether the delete statement ran, not whether a row existed, so removing
                // an absent TKT still returns true.
                return removeMeta(db, appId, KEY_TKT);
            }
            finally {
                close(db);
            }
        }
    }
	
	/**
	 * get value for specified meta data
	 * 
	 * @param db database object
	 * @param appId application id 
	 * @param name meta data name
	 */
	private String getMeta(SQLiteDatabase db, String appId, String name){
		Cursor cursor = null;
		String value = null;
		try {
			// The ? placeholders bind appId and name as arguments instead of building them into
			// the SQL text.
			cursor = db.query(TABLE_METADATA, 
					new String[] { COLUMN_VALUE }, 
					COLUMN_APPID + "=? AND " + COLUMN_NAME + "=?", 
					new String[] { appId, name }, 
					null, null, null);
			if (null != cursor) {
				// Duplicate rows are only logged. The value comes from the first row the cursor
				// returns, and with no ORDER BY that row is not fixed.
				if(cursor.getCount() > 1) {
					LogUtil.w(TAG, "[appId:" + appId + "][name:" + name + "] there're " + cursor.getCount() + " meta datas");
				}
				if(cursor.moveToFirst()) {
					// Only COLUMN_VALUE is projected, so the index looked up here is that single
					// column.
					value = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
				}
				else {// not matched meta data
					LogUtil.w(TAG, "[appId:" + appId + "][name:" + name + "] there's no meta data");
				}
			}
		} 
		catch (Throwable e) {
			LogUtil.e(TAG, "[db:" + db.hashCode() + "][appId:" + appId + "][name:" + name + "] "
					+ "get meta data failed(Throwable)", e);
		}
		finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		
		return value;
	}
	
	/**
	 * check if specified meta data existed in DB
	 */
	private boolean isMetaPresent(SQLiteDatabase db, String appId, String name) {
	    Cursor cursor = null;
	    try {
	        // A null projection selects every column; only the row count is used.
	        cursor = db.query(TABLE_METADATA, 
	                null, 
	                COLUMN_APPID + "=? AND " + COLUMN_NAME + "=?", 
	                new String[] { appId, name }, 
	                null, null, null);
	        if(null == cursor || cursor.getCount() <= 0) {
	            return false;
	        }
	        
	        return true;
	    }
	    catch(Throwable e) {
	        LogUtil.e(TAG, "[db:" + db.hashCode() + "][appId:" + appId + "][name:" + name + "] "
                + "query meta data failed(Throwable)", e);
	    }
	    finally {
	        if(null != cursor) {
	            cursor.close();
	            cursor = null;
	        }
	    }
	    
	    // Reached only after an exception, so a failed query is reported as "not present".
	    return false;
	}
	
	/**
	 * update meta data
	 * 
	 * @param db database object
	 * @param appId application id
	 * @param name meta data name
	 * @param value meta data value
	 * @return true on success, otherwise false
	 */
	private boolean putMeta(SQLiteDatabase db, String appId, String name, String value) {
	    ContentValues values = new ContentValues();
	    try {
	        values.put(COLUMN_APPID, appId);
	        values.put(COLUMN_NAME, name);
	        values.put(COLUMN_VALUE, value);

	        // SQLiteDatabase.insert returns -1 on failure. Rowids assigned by SQLite start at 1,
	        // so any positive id means the row was written.
	        long rowId = db.insert(TABLE_METADATA, null, values);
	        if(rowId > 0) {
	            return true;
	        }
	        else {
	            LogUtil.e(TAG, "[appId:" + appId + "][name:" + name + "] put meta failed");
	            return false;
	        }
	    }
	    catch(Throwable e) {
	        LogUtil.e(TAG, "[db:" + db.hashCode() + "][appId:" + appId + "][name:" + name + "] "
	                + "put meta failed(Throwable)", e);
	        return false;
	    }
	}

	/**
	 * remove specified meta data from DB
	 */
	private boolean removeMeta(SQLiteDatabase db, String appId, String name) {
	    try {
	        // The deleted-row count is discarded. Zero matches and several matches both return
	        // true.
	        db.delete(TABLE_METADATA, COLUMN_APPID + "=? AND " + COLUMN_NAME + "=?", new String[] { appId, name });
	        return true;
	    }
	    catch (Throwable e) {
	        LogUtil.e(TAG, "[db:" + db.hashCode() + "][appId:" + appId + "][name:" + name + "] "
	                + "remove meta failed(Throwable)", e);
	        return false;
	    }
	}
	
	/**
	 * close given DB object
	 * 
	 * @param db SQLiteDatabase object to be closed
	 */
	private void close(SQLiteDatabase db) {
		try {
			if (null != db) {
				db.close();
				// Clearing the parameter affects only this local copy, not the caller's variable.
				db = null;
			}
		} 
		catch (Throwable e) {
			LogUtil.e(TAG, "[db:" + db.hashCode() + "] close failed(Throwable)", e);
		}
	}
	
	@Override
	public RTKTEntity getDefaultRTKT() {
	    // Unsupported in this provider. Read methods such as this one return null, so callers must
	    // treat null as "nothing available".
	    LogUtil.w(TAG, "[method:getDefaultRTKT] unsupported, nothing to do");
	    return null;
	}

	@Override
	public RTKTEntity syncRTKT() {
	    LogUtil.w(TAG, "[method:syncRTKT] unsupported, nothing to do");
	    return null;
	}
	
	@Override
	public RTKTEntity getRTKT() {
	    LogUtil.w(TAG, "[method:getRTKT] unsupported, nothing to do");
	    return null;
	}
	
	@Override
	public boolean putRTKT(RTKTEntity entity) {
	    LogUtil.w(TAG, "[method:putRTKT] unsupported, nothing to do");
        // Unsupported writes return true, so callers see success although nothing is stored.
        return true;
	}
	
	@Override
	public boolean clearRTKT() {
	    LogUtil.w(TAG, "[method:clearRTKT] unsupported, nothing to do");
	    return true;
	}
	
	@Override
	public boolean updatePwd(String user, String pwd) {
	    LogUtil.w(TAG, "[method:updatePwd] unsupported, nothing to do");
	    return true;
	}
	
	@Override
	public boolean updateUser(String oldUser, String newUser) {
	    LogUtil.w(TAG, "[method:updateUser] unsupported, nothing to do");
	    return true;
	}
	
	@Override
	public boolean getMetaBoolean(String name, boolean defaultValue) {
	    LogUtil.w(TAG, "[method:getMetaBoolean] unsupported, nothing to do");
	    // Returns true whatever defaultValue is, because nothing is read from storage.
	    return true;
	}
	
	@Override
	public boolean putMetaBoolean(String name, boolean value) {
	    LogUtil.w(TAG, "[method:putMetaBoolean] unsupported, nothing to do");
	    return true;
	}
	
	@Override
	public boolean removeMetaBoolean(String name) {
	    LogUtil.w(TAG, "[method:removeMetaBoolean] unsupported, nothing to do");
	    return true;
	}

    @Override
    public String getUserItem(String uid, String name) {
        LogUtil.w(TAG, "[method:getUserItem] unsupported, nothing to do");
        // Always null, since no per-user items are stored in this provider.
        return null;
    }

    @Override
    public boolean putUserItem(String uid, String name, String value) {
        LogUtil.w(TAG, "[method:putUserItem] unsupported, nothing to do");
        return true;
    }

    @Override
    public boolean removeUserItem(String uid, String name) {
        LogUtil.w(TAG, "[method:removeUserItem] unsupported, nothing to do");
        return true;
    }

    @Override
    public Bundle getUserInfo(String uid) {
        LogUtil.w(TAG, "[method:getUserInfo] unsupported, nothing to do");
        // No user info is kept, so the result is always null.
        return null;
    }

    @Override
    public boolean putUserInfo(String uid, Bundle userInfo) {
        LogUtil.w(TAG, "[method:putUserInfo] unsupported, nothing to do");
        return true;
    }

    @Override
    public boolean removeUserInfo(String uid) {
        LogUtil.w(TAG, "[method:removeUserInfo] unsupported, nothing to do");
        return true;
    }

    @Override
    public boolean putAccountHistory(String inputAccount, Bundle userInfo) {
        LogUtil.w(TAG, "[method:putAccountHistory] unsupported, nothing to do");
        return true;
    }

    @Override
    public List<Bundle> getAccountHistory() {
        LogUtil.w(TAG, "[method:getAccountHistory] unsupported, nothing to do");
        // Returns null rather than an empty list, so callers iterating the result need a null
        // check.
        return null;
    }

    @Override
    public Set<String> getHistoryInputAccount() {
        LogUtil.w(TAG, "[method:getHistoryInputAccount] unsupported, nothing to do");
        // Returns null rather than an empty set, for the same reason as getAccountHistory.
        return null;
    }
}
