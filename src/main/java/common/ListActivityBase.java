package common;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.MenuItem;

import com.ixverex.sales.MainMenuDialog;

/** Base of the app's list screens: the action bar's home opens the main menu. */
public class ListActivityBase extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainMenuDialog.enableHomeUp(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            MainMenuDialog.show(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
