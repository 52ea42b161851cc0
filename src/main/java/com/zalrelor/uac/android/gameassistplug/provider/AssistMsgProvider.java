/*
 * Persists game-assistant messages and assist-menu entries in a local SQLite database and maps
 * rows back into GameMessage and AssistMenu objects. Callers get the one instance through get(),
 * insert fetched messages, then read them back by user and message type. They flip the receipt,
 * exposure and review flags through comma-separated msgid lists and prune rows whose end time has
 * passed. Messages are deduplicated by msgid before insertion, while insertMenu replaces the whole
 * menu table. The list-returning queries and the insert methods close the database when done, so
 * the next call reopens it through the helper.
 */
package com.zalrelor.uac.android.gameassistplug.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrelor.uac.android.common.stat.CoolpadStatUtil;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.gameassistplug.message.AssistMenu;
import com.zalrelor.uac.android.gameassistplug.message.GameMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store for game-assistant messages and the assist menu, kept in two tables of one SQLite
 * file. One instance is shared per process through get(); its methods are synchronized, so one
 * thread's close never cuts into another's query. Every message query filters by uid, so rows for
 * several users can sit side by side.
 */
public class AssistMsgProvider extends SQLiteOpenHelper {
    private final static String TAG = "AssistMsgProvider";

    /**
     * Any change to this value makes the helper call onUpgrade or onDowngrade on next open;
     * onUpgrade drops and recreates both tables, so stored messages and menu rows are discarded
     * rather than migrated.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "assistmsg.db";
    /*
     * table name about game message
     */
    private static final String TABLE_GAMEMSG = "assist_message";

    private static final String TABLE_GAME_MENU = "assist_menu";

    /*
     * column name about game message
     */
    private static final String COLUMN_GAMEMSG_ID = "_id";
    /**
     * Every message read, count and the bulk list query filter on this column, bound as a query
     * argument; inserts take the value from GameMessage.getuId() as given.
     */
    private static final String COLUMN_GAMEMSG_UID = "uid";
    private static final String COLUMN_GAMEMSG_TYPE = "msgType";
    private static final String COLUMN_GAMEMSG_SKIP = "skip";
    private static final String COLUMN_GAMEMSG_TITLE = "title";
    private static final String COLUMN_GAMEMSG_CONTENT = "content";
    /**
     * The start and end of a message's display window, declared TEXT; the count queries compare
     * them with System.currentTimeMillis() and deleteOverdueMsg removes rows whose end is before
     * it.
     */
    private static final String COLUMN_GAMEMSG_STDATE = "stdate";
    private static final String COLUMN_GAMEMSG_ENDATE = "endate";
    private static final String COLUMN_GAMEMSG_CLICKURL = "clickurl";
    /**
     * Key for deduplication in isExistMsg and for the receipt, exposure, review and delete
     * updates; the schema puts no unique constraint on it, so uniqueness rests on isExistMsg being
     * checked before each insert.
     */
    private static final String COLUMN_GAMEMSG_MSGID = "msgid";
    private static final String COLUMN_GAMEMSG_CONTENT_TYPE = "contenttype";
    /**
     * Starts at whatever getReceipt() gave on insert; updateReceipt sets it to 1, and
     * selectMsgNoReceipt lists the msgids still at 0.
     */
    private static final String COLUMN_GAMEMSG_RECEIPT = "receipt";
    /**
     * Only updateReview sets this to 1; selectMsgCountNoReview counts rows still at 0.
     */
    private static final String COLUMN_GAMEMSG_REVIEW = "review";
    /**
     * Set to 1 by both updateExposure and updateReview; selectMsgNoExposure and
     * selectMsgCountNoExposure pick rows still at 0.
     */
    private static final String COLUMN_GAMEMSG_EXPOSURE = "exposure";
    private static final String COLUMN_GAMEMSG_CODE = "redeemCode";
    private static final String COLUMN_GAMEMSG_BUTTON = "buttonType";
    private static final String COLUMN_GAMEMSG_JUMP_ID = "jumpId";
    private static final String COLUMN_GAMEMSG_JUMP_TYPE = "jumpType";

    /**
     * Columns of the menu table; outside insertMenu only the image URL is ever written, by
     * updateMenuImg matching on the menu column.
     */
    private static final String COLUMN_GAME_CONFIG_ID = "_id";
    private static final String COLUMN_GAME_CONFIG_MENU = "menu";
    private static final String COLUMN_GAME_CONFIG_POSITION = "position";
    private static final String COLUMN_GAME_CONFIG_JUMP_PAGE = "jumpPage";
    private static final String COLUMN_GAME_CONFIG_JUMP_TYPE = "jumpType";
    private static final String COLUMN_GAME_CONFIG_JUMP_ID = "jumpId";
    private static final String COLUMN_GAME_CONFIG_IMAGE_URL = "imgUrl";

    /**
     * Created lazily by get() under the class lock and then reused for the rest of the process.
     */
    private static AssistMsgProvider provider = null;

    /**
     * Private so that instances come only from get(); passes DATABASE_VERSION so the helper can
     * decide between onCreate, onUpgrade and onDowngrade when the file is first opened.
     */
    private AssistMsgProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Holds the application context rather than the one passed in, so the process-wide instance
     * keeps no reference to a shorter-lived context such as an Activity; later calls ignore their
     * context argument.
     */
    public static synchronized AssistMsgProvider get(Context context) {
        if (null == provider) {
            provider = new AssistMsgProvider(context.getApplicationContext());
        }
        return provider;
    }

    /**
     * Drops and recreates both tables, so any rows present are lost; it always returns true, and
     * an SQL failure surfaces as an exception from execSQL instead. The _id columns are INTEGER
     * PRIMARY KEY, so SQLite assigns them on insert because no insert here sets them.
     */
    private boolean recreateTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAMEMSG);
        StringBuffer metaMsg = new StringBuffer();
        metaMsg.append("CREATE TABLE ").append(//
                        TABLE_GAMEMSG).append(" (")//
                .append(COLUMN_GAMEMSG_ID).append(" INTEGER PRIMARY KEY, ")//
                .append(COLUMN_GAMEMSG_UID).append(" TEXT, ")//
                .append(COLUMN_GAMEMSG_TITLE).append(" TEXT, ")//
                .append(COLUMN_GAMEMSG_CONTENT).append(" TEXT, ")//
                .append(COLUMN_GAMEMSG_TYPE).append(" INTEGER, ")//
                .append(COLUMN_GAMEMSG_SKIP).append(" INTEGER, ")//
                .append(COLUMN_GAMEMSG_STDATE).append(" TEXT, ")//
                .append(COLUMN_GAMEMSG_ENDATE).append(" TEXT, ")//
                .append(COLUMN_GAMEMSG_CLICKURL).append(" TEXT, ")//
                .append(COLUMN_GAMEMSG_MSGID).append(" TEXT, ")//
                .append(COLUMN_GAMEMSG_CONTENT_TYPE).append(" INTEGER, ")//
                .append(COLUMN_GAMEMSG_RECEIPT).append(" INTEGER, ")//
                .append(COLUMN_GAMEMSG_REVIEW).append(" INTEGER, ")//
                .append(COLUMN_GAMEMSG_EXPOSURE).append(" INTEGER, ")//
                .append(COLUMN_GAMEMSG_BUTTON).append(" INTEGER, ")
                .append(COLUMN_GAMEMSG_JUMP_ID).append(" TEXT, ")
                .append(COLUMN_GAMEMSG_JUMP_TYPE).append(" INTEGER, ")
                .append(COLUMN_GAMEMSG_CODE).append(" TEXT ")//
                .append(");");

        LogUtil.d(TAG, "CREATE TABLE=" + metaMsg.toString());

        db.execSQL(metaMsg.toString());

        /*menu表*/
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAME_MENU);
        StringBuffer metaConfig = new StringBuffer();
        metaConfig.append("CREATE TABLE ").append(//
                        TABLE_GAME_MENU).append(" (")//
                .append(COLUMN_GAME_CONFIG_ID).append(" INTEGER PRIMARY KEY, ")//
                .append(COLUMN_GAME_CONFIG_MENU).append(" TEXT, ")//
                .append(COLUMN_GAME_CONFIG_POSITION).append(" INTEGER, ")//
                .append(COLUMN_GAME_CONFIG_JUMP_PAGE).append(" TEXT, ")//
                .append(COLUMN_GAME_CONFIG_JUMP_TYPE).append(" INTEGER, ")//
                .append(COLUMN_GAME_CONFIG_JUMP_ID).append(" TEXT, ")//
                .append(COLUMN_GAME_CONFIG_IMAGE_URL).append(" TEXT ")//
                .append(");");

        LogUtil.d(TAG, "CREATE TABLE=" + metaConfig.toString());
        db.execSQL(metaConfig.toString());
        return true;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called by the helper only when the file has no schema yet; the DROP statements in
        // recreateTables are then no-ops.
        recreateTables(db);
    }

    /**
     * Closes the helper's shared connection after a query or insert. Ending an open transaction
     * without setTransactionSuccessful rolls it back, which is how the insert methods undo partial
     * work when they throw before committing.
     */
    private void close(SQLiteDatabase db) {
        try {
            if (null != db) {
                // 出错时结束未完成的事务（回滚），再关闭数据库
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                db.close()
                ;
                db = null;
            }
        } catch (Throwable e) {
            LogUtil.e(TAG, "[db:" + db.hashCode() + "] close failed(Throwable)" , e);
        }
    }

    /**
     * Lists one user's messages of one type whose exposure flag is still 0, newest msgid first;
     * review and exposure are not copied into the returned objects.
     */
    public synchronized ArrayList<GameMessage> selectMsgNoExposure(int msgType, String uId) {
        // An empty or null uid gives null, not an empty list, so callers must check for null.
        if (TextUtils.isEmpty(uId)) {
            LogUtil.e(TAG, "[method:selectMsgNoExposure] uId is null.");
            return null;
        }
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<GameMessage> listObj = new ArrayList<GameMessage>();
        
        String[] columns = new String[] { //
        COLUMN_GAMEMSG_TITLE, //
                COLUMN_GAMEMSG_CONTENT, //
                COLUMN_GAMEMSG_TYPE, //
                COLUMN_GAMEMSG_SKIP, //
                COLUMN_GAMEMSG_STDATE, //
                COLUMN_GAMEMSG_ENDATE, //
                COLUMN_GAMEMSG_CLICKURL, //
                COLUMN_GAMEMSG_MSGID, //
                COLUMN_GAMEMSG_CONTENT_TYPE, //
                COLUMN_GAMEMSG_RECEIPT,//
                COLUMN_GAMEMSG_REVIEW, //
                COLUMN_GAMEMSG_EXPOSURE,//
                COLUMN_GAMEMSG_CODE,//
                COLUMN_GAMEMSG_BUTTON,
                COLUMN_GAMEMSG_JUMP_ID,
                COLUMN_GAMEMSG_JUMP_TYPE
        };

        // Builds "msgType = ? and exposure = ? and uid = ? " with all three values bound; for
        // msgType 2 and uid "u1" the arguments are {"2", "0", "u1"}.
        StringBuilder selectionBuilder = new StringBuilder(COLUMN_GAMEMSG_TYPE);
        selectionBuilder.append(" = ? and ");
        selectionBuilder.append(COLUMN_GAMEMSG_EXPOSURE);
        selectionBuilder.append(" = ? and ");
        selectionBuilder.append(COLUMN_GAMEMSG_UID);
        selectionBuilder.append(" = ? ");

        String[] selectionArgs = { msgType + "", "0", uId};
        // msgid is TEXT, so the descending order is textual: "9" comes before "10" because the
        // character 9 sorts above 1.
        String orderBy = COLUMN_GAMEMSG_MSGID + " desc";

        Cursor cursor = db.query(//
                TABLE_GAMEMSG,// table
                columns, // columns
                selectionBuilder.toString(), // selection
                selectionArgs, // selectionArgs
                null, // groupBy
                null, // having
                orderBy);// orderBy

        // If reading any row throws, the exception is swallowed and the rows read so far are
        // returned.
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                GameMessage gamemsg = new GameMessage();
                gamemsg.setContent(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_CONTENT)));
                gamemsg.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_TITLE)));
                gamemsg.setClickurl(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_CLICKURL)));
                gamemsg.setEndate(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_ENDATE)));
                gamemsg.setStdate(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_STDATE)));
                gamemsg.setMsgid(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_MSGID)));
                // Type and uid come from the arguments rather than the cursor, since the selection
                // guarantees every row matches them.
                gamemsg.setMsgtype(msgType);
                gamemsg.setSkip(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_SKIP)));
                gamemsg.setContentType(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_CONTENT_TYPE)));
                gamemsg.setRedeemCode(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_CODE)));
                gamemsg.setuId(uId);
                gamemsg.setButton(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_BUTTON)));
                gamemsg.setJumpId(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_JUMP_ID)));
                gamemsg.setJumpType(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_JUMP_TYPE)));
                listObj.add(gamemsg);
                cursor.moveToNext();
            }
        } catch (Exception e) {

        } finally {
            if (null != cursor) {
                cursor.close()
                ;
                cursor = null;
            }
            // Closes the helper's database as well as the cursor; the next call reopens it through
            // getWritableDatabase.
            close(db);
        }
        return listObj;

    }

    /**
     * Lists one user's messages of one type regardless of flags, newest msgid first, and unlike
     * selectMsgNoExposure it copies review and exposure into each object.
     */
    public synchronized ArrayList<GameMessage> selectMsgList(int msgType, String uId) {
        if (TextUtils.isEmpty(uId)) {
            LogUtil.e(TAG, "[method:selectMsgList] uId is null.");
            return null;
        }
        
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<GameMessage> listObj = new ArrayList<GameMessage>();
        
        String[] columns = new String[] { //
        COLUMN_GAMEMSG_TITLE, //
                COLUMN_GAMEMSG_CONTENT, //
                COLUMN_GAMEMSG_TYPE, //
                COLUMN_GAMEMSG_SKIP, //
                COLUMN_GAMEMSG_STDATE, //
                COLUMN_GAMEMSG_ENDATE, //
                COLUMN_GAMEMSG_CLICKURL, //
                COLUMN_GAMEMSG_MSGID, //
                COLUMN_GAMEMSG_CONTENT_TYPE, //
                COLUMN_GAMEMSG_RECEIPT,//
                COLUMN_GAMEMSG_REVIEW, //
                COLUMN_GAMEMSG_EXPOSURE,//
                COLUMN_GAMEMSG_CODE,//
                COLUMN_GAMEMSG_BUTTON,
                COLUMN_GAMEMSG_JUMP_ID,
                COLUMN_GAMEMSG_JUMP_TYPE
        };

        StringBuilder selectionBuilder = new StringBuilder(COLUMN_GAMEMSG_TYPE);
        selectionBuilder.append(" = ? and ");
        selectionBuilder.append(COLUMN_GAMEMSG_UID);
        selectionBuilder.append(" = ? ");

        // Two bound arguments for "msgType = ? and uid = ? ", e.g. {"3", "u1"} for type 3.
        String[] selectionArgs = { msgType + "", uId};
        String orderBy = COLUMN_GAMEMSG_MSGID + " desc";

        Cursor cursor = db.query(//
                TABLE_GAMEMSG,// table
                columns, // columns
                selectionBuilder.toString(), // selection
                selectionArgs, // selectionArgs
                null, // groupBy
                null, // having
                orderBy);// orderBy

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                GameMessage gamemsg = new GameMessage();
                gamemsg.setContent(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_CONTENT)));
                gamemsg.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_TITLE)));
                gamemsg.setClickurl(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_CLICKURL)));
                gamemsg.setEndate(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_ENDATE)));
                gamemsg.setStdate(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_STDATE)));
                gamemsg.setMsgid(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_MSGID)));
                gamemsg.setMsgtype(msgType);
                gamemsg.setSkip(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_SKIP)));
                gamemsg.setContentType(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_CONTENT_TYPE)));
                gamemsg.setReview(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_REVIEW)));
                gamemsg.setExposure(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_EXPOSURE)));
                gamemsg.setRedeemCode(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_CODE)));
                gamemsg.setuId(uId);
                gamemsg.setButton(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_BUTTON)));
                gamemsg.setJumpId(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_JUMP_ID)));
                gamemsg.setJumpType(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_JUMP_TYPE)));
                listObj.add(gamemsg);
                cursor.moveToNext();
            }
        } catch (Exception e) {

        } finally {
            if (null != cursor) {
                cursor.close()
                ;
                cursor = null;
            }
            close(db);
        }
        return listObj;

    }

    /**
     * Returns every menu row without the image URL column, so imgUrl is left unset on each
     * AssistMenu; rows are not filtered by user.
     */
    public synchronized ArrayList<AssistMenu> selectMenuList() {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<AssistMenu> listObj = new ArrayList<AssistMenu>();
        
        String[] columns = new String[] { //
        COLUMN_GAME_CONFIG_MENU, //
                COLUMN_GAME_CONFIG_POSITION, //
                COLUMN_GAME_CONFIG_JUMP_PAGE, //
                COLUMN_GAME_CONFIG_JUMP_TYPE, //
                COLUMN_GAME_CONFIG_JUMP_ID 
        };

        // No orderBy is given, so rows come back in whatever order SQLite yields; selectAllMenu is
        // the variant sorted by position.
        Cursor cursor = db.query(//
                TABLE_GAME_MENU,// table
                columns, // columns
                null, // selection
                null, // selectionArgs
                null, // groupBy
                null, // having
                null);// orderBy

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AssistMenu menu = new AssistMenu();
                menu.setMenu(cursor.getString(cursor.getColumnIndex(COLUMN_GAME_CONFIG_MENU)));
                menu.setPosition(cursor.getInt(cursor.getColumnIndex(COLUMN_GAME_CONFIG_POSITION)));
                menu.setJumpPage(cursor.getString(cursor.getColumnIndex(COLUMN_GAME_CONFIG_JUMP_PAGE)));
                menu.setJumpType(cursor.getInt(cursor.getColumnIndex(COLUMN_GAME_CONFIG_JUMP_TYPE)));
                menu.setJumpId(cursor.getString(cursor.getColumnIndex(COLUMN_GAME_CONFIG_JUMP_ID)));
                listObj.add(menu);
                cursor.moveToNext();
            }
        } catch (Exception e) {

        } finally {
            if (null != cursor) {
                cursor.close()
                ;
                cursor = null;
            }
            close(db);
        }
        return listObj;

    }

    /**
     * Lists all of one user's messages of every type, newest msgid first, reading each message's
     * type from its row.
     */
    public synchronized ArrayList<GameMessage> selectMsgList(String uId) {
        if (TextUtils.isEmpty(uId)) {
            LogUtil.e(TAG, "[method:selectMsgList] uId is null.");
            return null;
        }
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<GameMessage> listObj = new ArrayList<GameMessage>();
        
        String[] columns = new String[] { //
        COLUMN_GAMEMSG_TITLE, //
                COLUMN_GAMEMSG_CONTENT, //
                COLUMN_GAMEMSG_TYPE, //
                COLUMN_GAMEMSG_SKIP, //
                COLUMN_GAMEMSG_STDATE, //
                COLUMN_GAMEMSG_ENDATE, //
                COLUMN_GAMEMSG_CLICKURL, //
                COLUMN_GAMEMSG_MSGID, //
                COLUMN_GAMEMSG_CONTENT_TYPE, //
                COLUMN_GAMEMSG_RECEIPT,//
                COLUMN_GAMEMSG_REVIEW, //
                COLUMN_GAMEMSG_EXPOSURE,//
                COLUMN_GAMEMSG_CODE,//
                COLUMN_GAMEMSG_BUTTON,
                COLUMN_GAMEMSG_JUMP_ID,
                COLUMN_GAMEMSG_JUMP_TYPE
        };

        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(COLUMN_GAMEMSG_UID);
        selectionBuilder.append(" = ? ");

        String[] selectionArgs = { uId};
        String orderBy = COLUMN_GAMEMSG_MSGID + " desc";

        Cursor cursor = db.query(//
                TABLE_GAMEMSG,// table
                columns, // columns
                selectionBuilder.toString(), // selection
                selectionArgs, // selectionArgs
                null, // groupBy
                null, // having
                orderBy);// orderBy

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                GameMessage gamemsg = new GameMessage();
                gamemsg.setContent(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_CONTENT)));
                gamemsg.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_TITLE)));
                gamemsg.setClickurl(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_CLICKURL)));
                gamemsg.setEndate(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_ENDATE)));
                gamemsg.setStdate(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_STDATE)));
                gamemsg.setMsgid(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_MSGID)));
                // The type is read from the row here because the selection no longer fixes it.
                gamemsg.setMsgtype(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_TYPE)));
                gamemsg.setSkip(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_SKIP)));
                gamemsg.setContentType(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_CONTENT_TYPE)));
                gamemsg.setReview(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_REVIEW)));
                gamemsg.setExposure(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_EXPOSURE)));
                gamemsg.setRedeemCode(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_CODE)));
                gamemsg.setuId(uId);
                gamemsg.setButton(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_BUTTON)));
                gamemsg.setJumpId(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_JUMP_ID)));
                gamemsg.setJumpType(cursor.getInt(cursor.getColumnIndex(COLUMN_GAMEMSG_JUMP_TYPE)));
                listObj.add(gamemsg);
                cursor.moveToNext();
            }
        } catch (Exception e) {

        } finally {
            if (null != cursor) {
                cursor.close()
                ;
                cursor = null;
            }
            close(db);
        }
        return listObj;

    }

    /**
     * Counts one user's messages of one type that are unreviewed and whose display window contains
     * the current time; an empty uid gives 0.
     */
    public synchronized int selectMsgCountNoReview(int msgType, String uId) {
        if (TextUtils.isEmpty(uId)) {
            LogUtil.e(TAG, "[method:selectMsgCountNoReview] uId is null.");
            return 0;
        }
        SQLiteDatabase db = getReadableDatabase();
        // msgType is an int, so it is appended straight into the SQL text, while the uid is still
        // bound as an argument.
        StringBuilder selectionBuilder = new StringBuilder(COLUMN_GAMEMSG_REVIEW);
        selectionBuilder.append(" = 0 and ");
        selectionBuilder.append(COLUMN_GAMEMSG_TYPE);
        selectionBuilder.append(" = ");
        selectionBuilder.append(msgType);
        selectionBuilder.append(" and ");
        // Read once and used for both bounds, so start and end are compared against the same
        // instant.
        Long curTime = System.currentTimeMillis();
        
        selectionBuilder.append(COLUMN_GAMEMSG_STDATE);
        selectionBuilder.append(" < ");
        selectionBuilder.append(curTime);
        
        selectionBuilder.append(" and ");
        selectionBuilder.append(COLUMN_GAMEMSG_ENDATE);
        selectionBuilder.append(" > ");
        selectionBuilder.append(curTime);
        
        selectionBuilder.append(" and ");
        selectionBuilder.append(COLUMN_GAMEMSG_UID);
        selectionBuilder.append(" = ?");
    
        // Yields "select count(*) from assist_message where review = 0 and msgType = <type> and
        // stdate < <now> and endate > <now> and uid = ?".
        String sql = "select count(*) from "+TABLE_GAMEMSG +" where "+selectionBuilder.toString();
        Cursor cursor = db.rawQuery(sql, new String[] { uId });
        cursor.moveToFirst();
        // count(*) without GROUP BY always returns exactly one row, so moveToFirst and getInt(0)
        // need no empty check.
        int count = cursor.getInt(0);
        cursor.close()
        ;
        return count;
    }
    
    /**
     * Same window and uid filter as selectMsgCountNoReview, but counts rows whose exposure flag is
     * still 0.
     */
    public synchronized int selectMsgCountNoExposure(int msgType, String uId) {
        if (TextUtils.isEmpty(uId)) {
            LogUtil.e(TAG, "[method:selectMsgCountNoExposure] uId is null.");
            return 0;
        }
        SQLiteDatabase db = getWritableDatabase();
        StringBuilder selectionBuilder = new StringBuilder(COLUMN_GAMEMSG_EXPOSURE);
        selectionBuilder.append(" = 0 and ");
        selectionBuilder.append(COLUMN_GAMEMSG_TYPE);
        selectionBuilder.append(" = ");
        selectionBuilder.append(msgType);
        selectionBuilder.append(" and ");
        Long curTime = System.currentTimeMillis();
        
        selectionBuilder.append(COLUMN_GAMEMSG_STDATE);
        selectionBuilder.append(" < ");
        selectionBuilder.append(curTime);
        
        selectionBuilder.append(" and ");
        selectionBuilder.append(COLUMN_GAMEMSG_ENDATE);
        selectionBuilder.append(" > ");
        selectionBuilder.append(curTime);
        
        selectionBuilder.append(" and ");
        selectionBuilder.append(COLUMN_GAMEMSG_UID);
        selectionBuilder.append(" = ?");
    
        String sql = "select count(*) from "+TABLE_GAMEMSG+" where "+selectionBuilder.toString();
        Cursor cursor = db.rawQuery(sql, new String[] { uId });
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close()
        ;
        return count;
    }

    /**
     * Runs on the caller's database inside its open transaction, so a row inserted earlier in the
     * same transaction is already seen. The match is on msgid alone across all uids, so a msgid
     * stored for one user blocks inserting it for another.
     */
    private boolean isExistMsg(SQLiteDatabase db, String msgId) {
        StringBuilder selectionBuilder = new StringBuilder(COLUMN_GAMEMSG_MSGID);
        selectionBuilder.append(" = ?");
        String sql = "select count(*) from " + TABLE_GAMEMSG + " where " + selectionBuilder.toString();
        Cursor cursor = db.rawQuery(sql, new String[] { msgId });
        if (cursor == null) {
            return false;
        }
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        // A count of one or more means the msgid is already stored.
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Inserts one message unless its msgid already exists; a null message or empty msgid is
     * rejected with false before the database is opened.
     */
    public synchronized boolean inserMsg(GameMessage gamemsg) {
        if (gamemsg == null || TextUtils.isEmpty(gamemsg.getMsgid())) {
            LogUtil.e(TAG, "[inserMsg] msg is null or msgId is null.");
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            long rowId = 0;
            // The existence check and the insert share one transaction, so no other write on this
            // connection can slip in between them.
            if (!isExistMsg(db, gamemsg.getMsgid())) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_GAMEMSG_TITLE, gamemsg.getTitle());
                values.put(COLUMN_GAMEMSG_CONTENT, gamemsg.getContent());
                values.put(COLUMN_GAMEMSG_TYPE, gamemsg.getMsgtype());
                values.put(COLUMN_GAMEMSG_SKIP, gamemsg.getSkip());
                values.put(COLUMN_GAMEMSG_STDATE, gamemsg.getStdate());
                values.put(COLUMN_GAMEMSG_ENDATE, gamemsg.getEndate());
                values.put(COLUMN_GAMEMSG_CLICKURL, gamemsg.getClickurl());
                values.put(COLUMN_GAMEMSG_MSGID, gamemsg.getMsgid());
                values.put(COLUMN_GAMEMSG_CONTENT_TYPE, gamemsg.getContentType());
                values.put(COLUMN_GAMEMSG_RECEIPT, gamemsg.getReceipt());
                values.put(COLUMN_GAMEMSG_REVIEW, gamemsg.getReview());
                values.put(COLUMN_GAMEMSG_EXPOSURE, gamemsg.getExposure());
                values.put(COLUMN_GAMEMSG_UID, gamemsg.getuId());
                values.put(COLUMN_GAMEMSG_CODE, gamemsg.getRedeemCode());
                values.put(COLUMN_GAMEMSG_BUTTON, gamemsg.getButton());
                values.put(COLUMN_GAMEMSG_JUMP_ID, gamemsg.getJumpId());
                values.put(COLUMN_GAMEMSG_JUMP_TYPE, gamemsg.getJumpType());
                
                rowId = db.insert(TABLE_GAMEMSG, null, values);

            } else {
                // A duplicate counts as success, so the method returns true without writing
                // anything.
                rowId = 1;
            }
            // Commits here; if anything above threw, the transaction is still open when close()
            // runs in finally, and it is rolled back there.
            db.setTransactionSuccessful();
            db.endTransaction();
            // db.insert returns -1 when the row cannot be written, so -1 gives false and any new
            // row id gives true.
            if (rowId <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            // Falls through to return false after the finally block has closed the database.
            LogUtil.d(TAG, e.toString());
        } finally {
            close(db);
        }
        return false;
    }

    // 插入消息
    public synchronized boolean insertMsg(List<GameMessage> gamemsgList) {
        // Inserts a batch in one transaction, skipping null entries, entries with an empty msgid
        // and msgids already stored or added earlier in this batch.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            // A null list throws here; the catch returns false and close() rolls back the empty
            // transaction.
            for (GameMessage gameMessage : gamemsgList) {
                if (gameMessage == null || TextUtils.isEmpty(gameMessage.getMsgid())) {
                    continue;
                }
                // Because the transaction is shared, a msgid repeated inside the batch is found
                // here on its second occurrence and inserted only once.
                if (isExistMsg(db, gameMessage.getMsgid())) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(COLUMN_GAMEMSG_TITLE, gameMessage.getTitle());
                values.put(COLUMN_GAMEMSG_CONTENT, gameMessage.getContent());
                values.put(COLUMN_GAMEMSG_TYPE, gameMessage.getMsgtype());
                values.put(COLUMN_GAMEMSG_SKIP, gameMessage.getSkip());
                values.put(COLUMN_GAMEMSG_STDATE, gameMessage.getStdate());
                values.put(COLUMN_GAMEMSG_ENDATE, gameMessage.getEndate());
                values.put(COLUMN_GAMEMSG_CLICKURL, gameMessage.getClickurl());
                values.put(COLUMN_GAMEMSG_MSGID, gameMessage.getMsgid());
                values.put(COLUMN_GAMEMSG_CONTENT_TYPE, gameMessage.getContentType());
                values.put(COLUMN_GAMEMSG_RECEIPT, gameMessage.getReceipt());
                values.put(COLUMN_GAMEMSG_REVIEW, gameMessage.getReview());
                values.put(COLUMN_GAMEMSG_EXPOSURE, gameMessage.getExposure());
                values.put(COLUMN_GAMEMSG_UID, gameMessage.getuId());
                values.put(COLUMN_GAMEMSG_CODE, gameMessage.getRedeemCode());
                values.put(COLUMN_GAMEMSG_BUTTON, gameMessage.getButton());
                values.put(COLUMN_GAMEMSG_JUMP_ID, gameMessage.getJumpId());
                values.put(COLUMN_GAMEMSG_JUMP_TYPE, gameMessage.getJumpType());
                db.insert(TABLE_GAMEMSG, null, values);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            // True means the loop finished and the transaction committed; db.insert reports a
            // failed row by returning -1 rather than throwing, and that value is not checked.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
            return false;
        } finally {
            close(db);
        }
    }
    
    /**
     * Replaces the whole menu table with the given list in one transaction, so readers never see a
     * half-written menu and a failure leaves the previous rows in place through the rollback in
     * close().
     */
    public synchronized boolean insertMenu(List<AssistMenu> menuList) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            // Deleting all rows first makes the list the complete new menu; an empty list leaves
            // the table empty once committed.
            db.delete(TABLE_GAME_MENU, null, null);  
            for (AssistMenu assistMenu : menuList) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_GAME_CONFIG_MENU, assistMenu.getMenu());
                values.put(COLUMN_GAME_CONFIG_POSITION, assistMenu.getPosition());
                values.put(COLUMN_GAME_CONFIG_JUMP_PAGE, assistMenu.getJumpPage());
                values.put(COLUMN_GAME_CONFIG_JUMP_TYPE, assistMenu.getJumpType());
                values.put(COLUMN_GAME_CONFIG_JUMP_ID, assistMenu.getJumpId());
                values.put(COLUMN_GAME_CONFIG_IMAGE_URL, assistMenu.getImgUrl());
                db.insert(TABLE_GAME_MENU, null, values);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
            // Any failure, including a null list, sets the static showDefaultMenu flag before
            // returning false.
            CoolpadStatUtil.showDefaultMenu = true;
            return false;
        } finally {
            close(db);
        }
    }
    
    /**
     * Sets the image URL on every menu row whose menu column equals the given name; an empty image
     * URL is rejected.
     */
    public synchronized boolean updateMenuImg(String menuImg, String menu) {
    	if(TextUtils.isEmpty(menuImg)){
    		LogUtil.e(TAG, "[updateMenuImg] menuImg is null");
    		return false;
    	}
        try {
            SQLiteDatabase db = getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_GAME_CONFIG_IMAGE_URL, menuImg);
            // The number of rows updated is not checked, so a name matching no row still returns
            // true.
            db.update(TABLE_GAME_MENU, values, COLUMN_GAME_CONFIG_MENU + " = ?"  ,  new String[] {menu});
            return true;
        } catch (Exception e) {
            LogUtil.d(TAG, "AssistProvider-updateMenuImg fail logE="+ e.toString());
            return false;
        }
    }
    
    
    /**
     * 查询所有的图标
     */
    public synchronized ArrayList<AssistMenu> selectAllMenu() {
        // Returns all menu rows, including the image URL, ordered by position ascending; rows with
        // equal positions come in no fixed order. A failed read gives null.
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<AssistMenu> listObj = new ArrayList<AssistMenu>();
        String[] columns = new String[] {
                COLUMN_GAME_CONFIG_MENU, //
                COLUMN_GAME_CONFIG_POSITION, //
                COLUMN_GAME_CONFIG_JUMP_PAGE, //
                COLUMN_GAME_CONFIG_JUMP_TYPE, //
                COLUMN_GAME_CONFIG_JUMP_ID,
                COLUMN_GAME_CONFIG_IMAGE_URL
        };
        // Declared before the try so the finally block can tell whether the query ever produced a
        // cursor.
        Cursor cursor = null;
        String orderBy = COLUMN_GAME_CONFIG_POSITION + " asc";
        try {
            cursor = db.query(TABLE_GAME_MENU, columns, null, null, null, null, orderBy);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AssistMenu assistmenu = new AssistMenu();
                assistmenu.setMenu(cursor.getString(cursor.getColumnIndex(COLUMN_GAME_CONFIG_MENU)));
                assistmenu.setPosition(cursor.getInt(cursor.getColumnIndex(COLUMN_GAME_CONFIG_POSITION)));
                assistmenu.setJumpPage(cursor.getString(cursor.getColumnIndex(COLUMN_GAME_CONFIG_JUMP_PAGE)));
                assistmenu.setJumpType(cursor.getInt(cursor.getColumnIndex(COLUMN_GAME_CONFIG_JUMP_TYPE)));
                assistmenu.setJumpId(cursor.getString(cursor.getColumnIndex(COLUMN_GAME_CONFIG_JUMP_ID)));
                assistmenu.setImgUrl(cursor.getString(cursor.getColumnIndex(COLUMN_GAME_CONFIG_IMAGE_URL)));
                listObj.add(assistmenu);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "[selectAllMenu] failed(Exception)", e);
            listObj = null;
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
            close(db);
        }
        return listObj;

    }

    /**
     * Joins the msgids of every row with receipt 0, across all users, into one comma-separated
     * string.
     */
    public synchronized String selectMsgNoReceipt() {
        SQLiteDatabase db = getReadableDatabase();

        String[] columns = new String[] { COLUMN_GAMEMSG_MSGID };

        StringBuilder selectionBuilder = new StringBuilder(COLUMN_GAMEMSG_RECEIPT);
        // Fixed condition with no bound arguments.
        selectionBuilder.append(" = 0 ");

        Cursor cursor = db.query(//
                TABLE_GAMEMSG,// table
                columns, // columns
                selectionBuilder.toString(), // selection
                null, // selectionArgs
                null, // groupBy
                null, // having
                null);// orderBy

        StringBuilder msgBuilder = new StringBuilder();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                msgBuilder.append(cursor.getString(cursor.getColumnIndex(COLUMN_GAMEMSG_MSGID)));
                msgBuilder.append(",");
                cursor.moveToNext();
            }
            String msgIds = msgBuilder.toString();
            // Drops the trailing separator: rows "a" and "b" build "a,b," and return "a,b".
            if (msgIds != null && msgIds.endsWith(",")) {
                return msgIds.substring(0, msgIds.length() - 1);
            }

        } catch (Exception e) {

        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        // Reached when no row matched, since an empty builder does not end with a comma, or when
        // reading threw; both give null rather than an empty string.
        return null;

    }

    /**
     * Sets receipt to 1 for each msgid in a comma-separated list, the same format
     * selectMsgNoReceipt produces, and always returns true once the list is non-empty.
     */
    public synchronized boolean updateReceipt(String msgIds) {
        if (TextUtils.isEmpty(msgIds)) {
            LogUtil.e(TAG, "[updateReceipt] msgIds is null");
            return false;
        }
        // Empty pieces from repeated commas are skipped below, so "a,,b" updates only a and b;
        // String.split already drops trailing empty pieces.
        String[] msgIdArray = msgIds.split(",");
        SQLiteDatabase db = getReadableDatabase();
        for (String msgId : msgIdArray) {
            if (!TextUtils.isEmpty(msgId)) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_GAMEMSG_RECEIPT, "1");
                // Each msgid is a separate update without a shared transaction, matching the msgid
                // in every uid.
                db.update(TABLE_GAMEMSG, values, "msgid=?", new String[] { msgId });
            }
        }
        return true;
    }
    

    /**
     * Sets exposure to 1 for each listed msgid, matched by msgid alone, so those rows leave
     * selectMsgNoExposure and selectMsgCountNoExposure.
     */
    public synchronized boolean updateExposure(String msgIds, int msgType) {
        if (TextUtils.isEmpty(msgIds)) {
            LogUtil.e(TAG, "[updateReceipt] msgIds is null");
            return false;
        }
        String[] msgIdArray = msgIds.split(",");
        SQLiteDatabase db = getReadableDatabase();
        for (String msgId : msgIdArray) {
            if (!TextUtils.isEmpty(msgId)) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_GAMEMSG_EXPOSURE, "1");
                db.update(TABLE_GAMEMSG, values, "msgid=?", new String[] { msgId });
            }
        }
        return true;
    }

    /**
     * Marks each listed msgid both exposed and reviewed, so a reviewed message also stops counting
     * as unexposed.
     */
    public synchronized boolean updateReview(String msgIds, int msgType) {
        if (TextUtils.isEmpty(msgIds)) {
            LogUtil.e(TAG, "[updateReceipt] msgIds is null");
            return false;
        }
        String[] msgIdArray = msgIds.split(",");
        SQLiteDatabase db = getReadableDatabase();
        for (String msgId : msgIdArray) {
            if (!TextUtils.isEmpty(msgId)) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_GAMEMSG_EXPOSURE, "1");
                values.put(COLUMN_GAMEMSG_REVIEW, "1");
                db.update(TABLE_GAMEMSG, values, "msgid=?", new String[] { msgId });
            }
        }
        return true;
    }

    /**
     * Deletes every row carrying each listed msgid, in any uid; empty pieces are skipped and the
     * result is true whenever the list is non-empty.
     */
    public synchronized boolean deleteMsg(String msgIds) {
        if (TextUtils.isEmpty(msgIds)) {
            LogUtil.e(TAG, "[deleteMsg] msgIds is null");
            return false;
        }
        SQLiteDatabase db = getReadableDatabase();
        String[] msgIdArray = msgIds.split(",");
        for (String msgId : msgIdArray) {
            if (!TextUtils.isEmpty(msgId)) {
                db.delete(TABLE_GAMEMSG, "msgid=?", new String[] { msgId });

            }
        }
        return true;
    }

    /**
     * Deletes messages of all users whose end time is before now, returning true only if at least
     * one row was removed.
     */
    public synchronized boolean deleteOverdueMsg() {
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder selectionBuilder = new StringBuilder(COLUMN_GAMEMSG_ENDATE);
        selectionBuilder.append(" < ");
        selectionBuilder.append(System.currentTimeMillis());
        // The selection carries the time as a literal, so no arguments are needed; 0 deleted rows
        // gives false.
        int result = db.delete(TABLE_GAMEMSG, selectionBuilder.toString(), null);
        return  result > 0 ;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The helper calls this only when the stored version differs from DATABASE_VERSION, so any
        // such upgrade rebuilds both tables empty.
        if (newVersion != oldVersion) {
            recreateTables(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The default implementation throws, so opening a file written by a higher
        // DATABASE_VERSION fails instead of rebuilding the tables.
        super.onDowngrade(db, oldVersion, newVersion);
    }
}
