/*
 * Opens one shared SQLite database holding a download_info table with columns for a thread id,
 * start and end positions, a completed size, a URL and a version. getInstance creates the helper
 * lazily under a class lock. onUpgrade drops and recreates the table, discarding its rows, when
 * the stored schema version is lower.
 */
package game.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	private static DBHelper helper = null;
	private static final String CREATE_SQL="create table IF NOT EXISTS download_info(_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, start_pos number, end_pos number, compelete_size number,url char,version char)";
	/**
	 * Raising this value makes the next open call onUpgrade, which empties the table.
	 */
	public static final int db_version = 2;
	private DBHelper(Context context) {
		super(context, "legend_download.db", null, db_version);
	}

	public static DBHelper getInstance(Context context) {
		if (helper == null) {
			synchronized (DBHelper.class) {
				if (helper == null) {
					// The first context passed is kept; contexts from later calls are ignored.
					helper = new DBHelper(context);
				}
				
			}
		}
		return helper; 
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("debug","+++++++++ db oldVersion = " +oldVersion + "   db newVersion = "+ newVersion);
		if(oldVersion < newVersion){
			db.execSQL("drop table if exists download_info");
			onCreate(db);
		}
	}
}
