/*
 * Opens one shared SQLite database per profile, named after the "profile" preference, and creates
 * or upgrades its schema to version 18. getDatabase builds the helper and a writable connection on
 * first use and caches both in static fields; closeDatabase drops both, so the next getDatabase
 * opens the file again, such as after the profile changes. Schema statements come from the
 * create_sql string array resource, which onCreate runs in full and onUpgrade picks from by index.
 */
package com.ixverex.sales;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;

import common.Preferences;

public class DatabaseHelper extends SQLiteOpenHelper
{
	private static Context m_context;
	private static SQLiteDatabase m_database = null;
	private static DatabaseHelper m_instance = null;

	public DatabaseHelper(Context context)
	{
		// A file with a lower version makes SQLiteOpenHelper call onUpgrade, and a new file makes
		// it call onCreate.
		super(context, getDatabaseName(context), null, 18);
		// Stored statically so onCreate and onUpgrade can reach resources; the context of the most
		// recently built helper is the one used.
		m_context = context;
	}

	/**
	 * Accepts a profile name only when it holds no slash and the file path built next to the
	 * current database resolves; returns false when no database is open.
	 */
	public static boolean isValidName(String name)
	{
		if(m_database == null) return false;
		if(name.indexOf("/") != -1) return false;
		String oldpath = m_database.getPath();
		// Example: a current path ending in databases/vanguard.db and the name shop give the same
		// folder with shop.db.
		String newpath = oldpath.substring(0, oldpath.lastIndexOf("/") + 1) + name + ".db";
		File file = new File(newpath);
		try { file.getCanonicalPath(); }
		catch(IOException e)
		{
			return false;
		}
		return true;
	}

	public static void closeDatabase()
	{
		// The connection is closed before the helper, and both fields are cleared so getDatabase
		// rebuilds both.
		if(m_database != null) m_database.close();
		m_database = null;
		if(m_instance != null) m_instance.close();
		m_instance = null;
	}

	public static SQLiteDatabase getDatabase(Context context)
	{
		if(m_instance == null)
			m_instance = new DatabaseHelper(context);
		// getWritableDatabase is where onCreate or onUpgrade runs, on the first open of a file.
		if(m_database == null)
			m_database = m_instance.getWritableDatabase();
		return m_database;
	}

	public static String getDatabaseName(Context context)
	{
		// Falls back to "vanguard" when no profile is set, giving vanguard.db.
		String profile = Preferences.getString(context, "profile", "vanguard");
		return profile + ".db";
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String statements[] = m_context.getResources().getStringArray(R.array.create_sql);
		for(String statement: statements)
			db.execSQL(statement);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Each step falls through to the later ones; unknown old versions get a fresh database.
		String statements[] = m_context.getResources().getStringArray(R.array.create_sql);
		// Example: a version 15 file runs the steps for 15, 16 and 17, then stops after the
		// upgrade toast. A version below 8 reaches default, which drops everything listed in
		// drop_sql and recreates from create_sql, so its data is not kept.
		switch(oldVersion)
		{
		case 8:
			db.execSQL("ALTER TABLE orders ADD checked TINYINT NOT NULL DEFAULT 0");
		case 9:
			db.execSQL("ALTER TABLE customers ADD discount DOUBLE NOT NULL DEFAULT 0");
			db.execSQL("ALTER TABLE customers ADD colour TINYINT NOT NULL DEFAULT 0");
		case 10:
			db.execSQL(statements[7]);
			db.execSQL(statements[11]);
		case 11:
			db.execSQL("ALTER TABLE specialPrices ADD description VARCHAR(255) NOT NULL DEFAULT ''");
			db.execSQL("ALTER TABLE orderDetails ADD source TINYINT NOT NULL DEFAULT 0");
			db.execSQL("ALTER TABLE products ADD banding VARCHAR(255) NOT NULL DEFAULT ''");
		case 12:
			// orderDetails is rebuilt: its index is dropped, the table renamed aside, recreated
			// and reindexed from create_sql, then the rows copied back with SELECT *, which needs
			// the old and new tables to have the same number of columns.
			db.execSQL("DROP INDEX UniqueKey");
			db.execSQL("ALTER TABLE orderDetails RENAME TO temp");
			db.execSQL(statements[2]); // orderDetails
			db.execSQL(statements[10]); // key
			db.execSQL("INSERT INTO orderDetails SELECT * FROM temp");
			db.execSQL("DROP TABLE temp");
		case 13:
			db.execSQL("ALTER TABLE orders ADD type TINYINT NOT NULL DEFAULT 0");
		case 14:
			db.execSQL("ALTER TABLE products ADD thumbnail BLOB");
		case 15:
			db.execSQL(statements[5]);
		case 16:
			db.execSQL(statements[9]);
		case 17:
			// The same rebuild as in the version 12 step, done for orderDetails and then for
			// orders.
			db.execSQL("DROP INDEX UniqueKey");
			db.execSQL("ALTER TABLE orderDetails RENAME TO temp");
			db.execSQL(statements[2]); // orderDetails
			db.execSQL(statements[10]); // key
			db.execSQL("INSERT INTO orderDetails SELECT * FROM temp");
			db.execSQL("DROP TABLE temp");
			db.execSQL("ALTER TABLE orders RENAME TO temp");
			db.execSQL(statements[3]); // orders
			db.execSQL("INSERT INTO orders SELECT * FROM temp");
			db.execSQL("DROP TABLE temp");
			AppUtils.showShortToast(m_context, R.string.database_upgraded);
			break;
		default:
			String drops[] = m_context.getResources().getStringArray(R.array.drop_sql);
			for(String statement: drops)
				db.execSQL(statement);
			for(String statement: statements)
				db.execSQL(statement);
			AppUtils.showShortToast(m_context, R.string.database_replaced);
			break;
		}
	}
}
