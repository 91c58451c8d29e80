/*
 * Shows the app's navigation menu as an untitled dialog pinned to the top-left corner, built at
 * runtime as a vertical list of header and row views. Each row stores its child index in its tag.
 * Tapping a screen row records that index in a static field, restarts the task with the orders
 * screen as its root, opens the chosen screen on top, and closes the dialog. Because the index is
 * static, the next menu highlights the last chosen row. The settings, help and other groups are
 * added only when restricted mode is off in the database.
 */
package com.ixverex.sales;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Dialog that displays and handles the main menu. */
public class MainMenuDialog extends DialogFragment {
    private Context context;
    private LinearLayout menuLayout;
    private LayoutInflater inflater;
    /**
     * This is a child position in menuLayout, so headers count too; the default 1 is the orders
     * row, just after the first header.
     */
    private static int selectedPosition = 1;  // index of the highlighted row

    public static void show(Activity activity) {
        DialogFragment fragment = new MainMenuDialog();
        // STYLE_NO_TITLE removes the dialog's title bar, and theme 0 keeps the default theme.
        fragment.setStyle(STYLE_NO_TITLE, 0);
        fragment.show(activity.getFragmentManager(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Set the width of the dialog.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The width is 240 units scaled by the horizontal dpi against DENSITY_DEFAULT (160) and
        // capped at the screen width; for example, an xdpi of 320 gives a scale of 2 and a width
        // of 480 px.
        final float scale = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
        final int windowWidth = (int) Math.min(metrics.widthPixels, 240 * scale);

        final Window window = getDialog().getWindow();
        window.setGravity(Gravity.TOP | Gravity.START);

        View view = inflater.inflate(R.layout.main_menu, container, false);

        // Posting defers the width change to the view's message queue, so it runs after
        // onCreateView returns and the dialog window is set up.
        view.post(new Runnable() {
            public void run() {
                setWindowWidth(window, windowWidth);
            }
        });

        // addHeader and addRow use context, inflater and menuLayout, so these must be assigned
        // before the first add call.
        context = getActivity();
        this.inflater = inflater;
        menuLayout = view.findViewById(R.id.layout);
        menuLayout.setClickable(true);

        // Add a space between the menu rows.
        menuLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        Resources res = context.getResources();
        Drawable divider = res.getDrawable(R.drawable.divider);
        menuLayout.setDividerDrawable(divider);

        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        // When no restricted setting is stored it reads as false, so a new database shows the full
        // menu.
        final boolean showSettings = !SettingsStore.isRestricted(database);

        // Add header.
        addHeader(R.string.main);
        // The order of the add calls fixes each child index: header 0, orders 1, products 2,
        // customers 3, header 4, downloads 5, files 6, database 7, and so on. Reordering them
        // changes which row a saved selectedPosition points at.
        addItem(R.string.orders, R.drawable.black_order, Orders.class);
        addItem(R.string.products, R.drawable.black_product, Products.class);
        addItem(R.string.customers, R.drawable.black_customer, Customers.class);

        // Add header.
        addHeader(R.string.data);
        addItem(R.string.downloads, R.drawable.black_download, Downloads.class);
        addItem(R.string.files, R.drawable.black_folder, Dropbox.class);
        addItem(R.string.database, R.drawable.black_database, Dropbox.class);

        if (showSettings) {
            // Add header.
            addHeader(R.string.settings);
            addItem(R.string.profile, R.drawable.black_person, Profile.class);
            addItem(R.string.server, R.drawable.black_server, Server.class);
            addItem(R.string.invoices, R.drawable.black_order, Invoices.class);
            addItem(R.string.mail, R.drawable.black_envelope, Mail.class);

            addHeader(R.string.static_data);
            addItem(R.string.categories, R.drawable.black_categories, EditCategories.class);
            addItem(R.string.shippers, R.drawable.black_send, EditShippers.class);
            addItem(R.string.tax_rates, R.drawable.black_percent, EditTaxRates.class);

            addHeader(R.string.help);
            // The help rows use addRow directly with their own listeners, so tapping them records
            // no selection, does not restart the task and does not dismiss the menu.
            addRow(R.string.email, R.drawable.black_envelope).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            sendEmail(view);
                        }
                    });
            addRow(R.string.phone, R.drawable.black_phone).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            dialPhone(view);
                        }
                    });

            // Add header.
            addHeader(R.string.other);
            addItem(R.string.about, R.drawable.black_about, About.class);
        }

        // Highlight the selected menu item. A settings row chosen before restricted mode is not
        // in the menu now.
        View child = menuLayout.getChildAt(selectedPosition);
        // In restricted mode there are only 8 children (indices 0 to 7), so a saved index such as
        // 9, the profile row, makes getChildAt return null.
        if (child != null) child.setBackgroundColor(Color.RED);

        return view;
    }

    /**
     * Turns on the up arrow beside the home icon in the given activity's action bar.
     */
    public static void enableHomeUp(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void addHeader(int titleId) {
        View view = inflater.inflate(R.layout.menu_header, null);
        TextView textView = view.findViewById(R.id.title);
        // Headers get no tag and no listener, but they still count as children and shift the
        // indices of the rows after them.
        textView.setText(getString(titleId).toUpperCase());
        menuLayout.addView(view);
    }

    private View addRow(int titleId, int iconId) {
        View view = inflater.inflate(R.layout.menu_row, null);

        TextView textView = view.findViewById(R.id.title);
        textView.setText(titleId);

        ImageView iconView = view.findViewById(R.id.icon);
        iconView.setImageResource(iconId);

        // The child count before adding equals this row's own index once it is added; openScreen
        // reads it back.
        view.setTag(menuLayout.getChildCount());  // index
        menuLayout.addView(view);
        return view;
    }

    private void addItem(int titleId, int iconId, final Class<?> targetClass) {
        addRow(titleId, iconId).setOnClickListener((View v) -> openScreen(targetClass, v));
    }

    private void openScreen(Class activityClass, View view) {
        selectedPosition = (Integer) view.getTag();

        // Guarantee at least one screen in the task.
        Intent topIntent = new Intent(context, Orders.class);
        topIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(topIntent);
        // Comparing simple names prevents a second orders screen from opening on top of the root
        // when orders itself was chosen.
        if (!activityClass.getSimpleName().equals("Orders")) {
            Intent intent = new Intent(context, activityClass);
            context.startActivity(intent);
        }
        dismiss();
    }

    private static void setWindowWidth(Window window, int width) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        window.setAttributes(params);
    }

    private void sendEmail(View view) {
        // The mailto URI carries the contact address from resources, and the subject is added as
        // an extra.
        Uri uri = Uri.fromParts("mailto", context.getString(R.string.contact_email), null);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.contact_request));

        // Avoid "No Application Can Perform This Action" error
        // when no application responds to the intent.
        String title = context.getString(R.string.send_email);
        startActivity(Intent.createChooser(intent, title));
    }

    private void dialPhone(View view) {
        // The phone URL resource is parsed as written, so its scheme decides which app handles the
        // ACTION_VIEW intent.
        Uri uri = Uri.parse(context.getString(R.string.contact_phone_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }
}
