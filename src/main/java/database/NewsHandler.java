/*
 * Keeps a local SQLite copy of feed items keyed by link, so each link is stored at most once.
 * addlist inserts a batch and returns only the links it had not seen. updateAllOld demotes every
 * Mark 2 row to Mark 1. getAllBy reads rows back with a caller's filter and order; it can filter
 * on Mark but does not copy Mark into News.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import entity.News;

import java.util.ArrayList;

/**
 * Stores feed items by link. Mark 2 is an item new to the last load, Mark 1 an older one.
 */
public class NewsHandler extends SQLiteOpenHelper {

    public NewsHandler(Context context) {
        super(context, "news.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Link as primary key is what lets addlist tell a stored item from a new one.
        db.execSQL("CREATE TABLE News (Link TEXT PRIMARY KEY, Name TEXT, Description TEXT, Time INTEGER, Mark INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the items whose link is not stored yet, with Mark 2, and returns just those.
     */
    public ArrayList<News> addlist(ArrayList<News> list) {
        // A null batch, which RSSHandler returns for a failed fetch, gives null rather than an
        // empty list, so a failure stays distinct from no new items.
        if (list == null) {
            return null;
        }
        ArrayList<News> added = new ArrayList<News>();
        SQLiteDatabase db = getWritableDatabase();
        for (News news : list) {
            ContentValues values = new ContentValues();
            values.put("Link", news.ItemLink);
            values.put("Name", news.ItemName);
            values.put("Description", news.ItemDescription);
            values.put("Time", news.Time);
            values.put("Mark", 2);
            // CONFLICT_IGNORE makes a known link return -1 and leaves its row and Mark untouched;
            // storing items 1 to 3 and then 1 to 4 returns only item 4. A link repeated within one
            // batch is kept once, and RSSHandler gives items without a link an empty string, so
            // only the first of them is stored.
            if (db.insertWithOnConflict("News", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                added.add(news);
            }
        }
        return added;
    }

    public void updateAllOld() {
        ContentValues values = new ContentValues();
        values.put("Mark", 1);
        // For Mark 2 to mean only the latest load, this must run before the next addlist.
        getWritableDatabase().update("News", values, "Mark=?", new String[]{"2"});
    }

    public ArrayList<News> getAllBy(String selection, String[] args, String orderBy) {
        ArrayList<News> list = new ArrayList<News>();
        // selection uses ? placeholders filled from args; null for both reads every row, and an
        // orderBy of "Time desc" puts the newest pubDate first.
        Cursor c = getReadableDatabase().query("News", null, selection, args, null, null, orderBy);
        while (c.moveToNext()) {
            News news = new News();
            news.ItemLink = c.getString(c.getColumnIndex("Link"));
            news.ItemName = c.getString(c.getColumnIndex("Name"));
            news.ItemDescription = c.getString(c.getColumnIndex("Description"));
            news.Time = c.getLong(c.getColumnIndex("Time"));
            list.add(news);
        }
        c.close();
        return list;
    }
}
