package com.ixverex.sales;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import common.Preferences;

import java.io.File;
import java.io.IOException;

/** Test helper: puts the bundled sample database in place of the profile's database. */
final class SampleData {

    static SQLiteDatabase use(Context context) throws IOException {

        // The helper keeps the last test's database open in static fields.
        DatabaseHelper.closeDatabase();
        Preferences.put(context, "sampleData", true);
        File file = context.getDatabasePath(DatabaseHelper.getDatabaseName(context));
        file.getParentFile().mkdirs();
        AppUtils.copyStreamToFile(context.getAssets().open("vanguard.db"), file);
        return DatabaseHelper.getDatabase(context);

    }

}
