/*
 * Walks the Orders launcher screen once and reports it on standard output. It builds the activity
 * and prints the action-bar title, the tabs and every list row. If a dialog is showing, it answers
 * with the positive button and prints the screen again. Finally it draws the window into a PNG.
 * printScreen and rowText only read views; all state lives in the activity Robolectric builds.
 * Native graphics mode and the fixed 411 by 891 dp screen make the image real pixels at a
 * phone-like size.
 */
package com.ixverex.sales;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the launcher screen, Orders, as a user does, prints what it shows, answers the
 * first-run question with yes and writes a screenshot to target/orders.png. Run it with the
 * README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

    @Test
    public void start() throws Exception {

        Application application = RuntimeEnvironment.getApplication();
        // The permission is granted before the activity exists, so any check made during setup
        // already sees it.
        shadowOf(application).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Orders orders = Robolectric.buildActivity(Orders.class).setup().get();
        // Runs tasks posted to the main thread during setup, so the list and any dialog are in
        // place before printing.
        shadowOf(Looper.getMainLooper()).idle();
        printScreen(orders);

        // This is null when no dialog was shown; the cast assumes the latest dialog is an
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage());
            System.out.println("  [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
            System.out.println("Answering: " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets work triggered by the click finish before the screen is printed a second time.
            shadowOf(Looper.getMainLooper()).idle();
            printScreen(orders);
        }

        View decor = orders.getWindow().getDecorView();
        // Measuring at exactly the current window size and laying out again gives sizes to views
        // changed by the answer before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The buildDir system property, when set, replaces the default target folder; that folder
        // must already exist for the stream to open.
        File file = new File(System.getProperty("buildDir", "target"), "orders.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());

    }

    private static void printScreen(Orders orders) {

        ActionBar bar = orders.getActionBar();
        System.out.println("Screen: " + bar.getTitle());
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int i = 0; i < bar.getTabCount(); i++) {
            String name = bar.getTabAt(i).getText().toString();
            // The selected tab is bracketed, so three tabs with the second selected print as Tabs:
            // A [B] C.
            tabs.append(i == bar.getSelectedNavigationIndex() ? " [" + name + "]" : " " + name);
        }
        System.out.println(tabs);
        ListView list = orders.getListView();
        System.out.println("Orders: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the reusable view asks the adapter for a newly built row at each
            // position.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + rowText(row).trim());
        }

    }

    /**
     * Works depth-first: a text view yields its text plus two spaces, a group concatenates its
     * children, and any other view adds nothing; the caller trims the trailing spaces.
     */
    private static String rowText(View view) {

        if (view instanceof TextView) return ((TextView) view).getText() + "  ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) text.append(rowText(group.getChildAt(i)));
        }
        return text.toString();

    }

}
