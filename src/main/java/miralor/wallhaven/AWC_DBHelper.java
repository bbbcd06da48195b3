/*
 * Keeps the image file names the auto changer cycles through in table file_names. The receivers
 * read every row and address the names by list position, taking the name from column index 1,
 * after ID.
 */
package miralor.wallhaven;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AWC_DBHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "awc.db";
    public static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "file_names";

    public AWC_DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CREATE TABLE IN DATABASE with columns ID and FILE_NAME
        db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (ID INTEGER PRIMARY KEY AUTOINCREMENT, FILE_NAME TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored name and starts again with an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insertData(String fileName) {
        SQLiteDatabase sq = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("FILE_NAME", fileName); // put fileName to column FILE_NAME
        sq.insert(TABLE_NAME, null, cv);
    }

    public Cursor getAllData(){
        // The caller owns the returned cursor and must close it.
        return this.getWritableDatabase().rawQuery("SELECT  * FROM " + TABLE_NAME, null);
    }

    public void deleteData(String oldData){
        // This deletes every row whose FILE_NAME equals oldData, so duplicate inserts of one name
        // all go; a name that is not stored deletes nothing.
        this.getWritableDatabase().delete(TABLE_NAME, "FILE_NAME = ?", new String[]{oldData});
    }

    public void deleteAllData(){
        this.getWritableDatabase().delete(TABLE_NAME, null, null);
    }

}
