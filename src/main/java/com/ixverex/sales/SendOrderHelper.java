/*
 * Sends an order by any mix of three options: email to the customer, email to the accounts
 * address, and upload to a web server. showSendDialog stores the database, activity, order row id,
 * order number and customer id in static fields that all the other methods read, so it must run
 * first; its OK button saves the chosen options and calls sendOrder. sendOrder builds the HTML
 * body and, when needed, a delimited text export from buildOrderText, then opens an email chooser
 * or sends through MailSender, starts an UploadOrderTask for the upload, and finally clears the
 * order's dirty flag. Each early return after an error dialog leaves that flag unchanged.
 */
package com.ixverex.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class SendOrderHelper {
    private static Activity activity;
    private static Context context;
    private static SQLiteDatabase database;
    private static long orderRowId;
    private static int orderNumber;
    private static String customerId;

    /**
     * Settings keys for the three options, in the same order as the checkedItems indices sendOrder
     * tests: 0 customer email, 1 accounts email, 2 upload.
     */
    private final static String[] sendOptionKeys = {
            "emailCustomer",
            "emailAccounts",
            "uploadOrder"};

    /**
     * Produces one header record from orders, looked up by row id, followed by one record per
     * orderDetails row, looked up by order number; fields are joined with \001 and every record
     * ends with \001\002.
     */
    private static String buildOrderText() {
        String[] args = {Long.toString(orderRowId)};
        // A missing or empty employee id falls back to "1". It is selected as the first
        // expression, quoted as a literal, so it becomes the header's first field as stored.
        String employeeId = SettingsStore.getStringOrDefault(database, "employeeId", "1");
        if (employeeId.length() == 0) employeeId = "1";
        employeeId = DatabaseUtils.sqlEscapeString(employeeId);
        String[] headerColumns = {employeeId, "orderId", "customerId", "orderDate", "requiredDate",
                "shipper", "freight", "shipName", "shipAddress", "shipCity", "shipRegion",
                "shipPostalCode", "shipCountry", "notes", "custom", "type"};
        String[] headerFields = new String[headerColumns.length];
        Cursor cursor = database.query("orders", headerColumns, "_id=?", args, null, null, null,
                "1");
        cursor.moveToFirst();
        // The bound 16 matches the 16 entries of headerColumns, so every selected column is
        // copied.
        for (int i = 0; i < 16; i++)
            headerFields[i] = cursor.getString(i);
        StringBuilder builder = new StringBuilder();
        builder.append(TextUtils.join("\001", headerFields)).append("\001\002");
        cursor.close();

        args = new String[] {Integer.toString(orderNumber)};
        String[] detailColumns = {"orderId", "T1.productId", "unitPrice", "quantity", "discount",
                "T1.taxCode", "taxRate", "custom"};
        // The stored sortOrder indexes SortKey.values(); PRODUCT_ID and ROWID sort on orderDetails
        // columns, and any other key sorts by the product name from the joined table.
        int sortOrder = SettingsStore.getInt(database, "sortOrder");
        String orderBy;
        switch (SettingsStore.SortKey.values()[sortOrder]) {
            case PRODUCT_ID:
                orderBy = "T1.productId ASC";
                break;
            case ROWID:
                orderBy = "T1._id ASC";
                break;
            default:
                orderBy = "name ASC";
                break;
        }
        String[] detailFields = new String[8];
        // The left outer join keeps detail rows whose product is missing from products, with null
        // values for the product columns.
        cursor = database.query("orderDetails AS T1 LEFT OUTER JOIN products AS " +
                "T2 ON T1.productId = T2.productId", detailColumns, "orderId=?", args, null,
                null, orderBy, null);

        for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
            for (int i = 0; i < 8; i++)
                detailFields[i] = cursor.getString(i);
            builder.append(TextUtils.join("\001", detailFields)).append("\001\002");
        }
        cursor.close();
        return builder.toString();
    }

    /**
     * Builds an ACTION_SEND intent carrying the HTML both as plain and HTML text; with an
     * attachment it writes it to a file and shares it by content URI.
     */
    private static Intent buildEmailIntent(String[] addresses, String subject, String html,
                                           String attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, html);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        if (attachment != null) {
            try {
                File dir = AppUtils.getExportDirectory(context);
                // The file is named after the order number, for example 42.dat, which is the
                // extension showSendDialog deletes on its next run.
                File file = new File(dir, orderNumber + ".dat");
                FileOutputStream output = new FileOutputStream(file);
                OutputStreamWriter writer = new OutputStreamWriter(output);
                writer.write(attachment);
                writer.close();
                output.flush();
                output.close();
                Uri uri = FileProvider.getUriForFile(context,
                        "com.ixverex.sales.fileprovider", file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setData(uri);
                // Grants the receiving email app read access to the FileProvider URI; the
                // authority string must match the app's declared provider.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                String msg = e.getMessage();
                msg = String.format(context.getString(R.string.unable_to_add_attachment), msg);
                AppUtils.showInfoDialog(context, R.string.send_order, msg);
                // A null result tells sendOrder to stop before opening the chooser.
                return null;
            }
        }
        return intent;
    }

    /**
     * Sender address and login are both the configured account name joined to the service domain,
     * so account a with domain d gives username a@d and a from line of the full name followed by
     * <a@d>.
     */
    private static MailSender buildMailMessage(String domain, String server, String[] to,
                                               String[] cc, String subject, String body, String attachment) {
        String fullName = SettingsStore.getString(database, "fullName");
        String mailAccount = SettingsStore.getString(database, "mailAccount");
        String password = SettingsStore.getString(database, "password");
        MailSender sender = new MailSender();
        sender.bodyHtml = body;
        sender.attachmentText = attachment;
        sender.attachmentName = orderNumber + ".dat";
        sender.fromAddress = fullName + " <" + mailAccount + "@" + domain + ">";
        sender.smtpHost = server;
        sender.password = password;
        sender.subject = subject;
        sender.toRecipients = to;
        sender.ccRecipients = cc;
        sender.username = mailAccount + "@" + domain;
        return sender;
    }

    private static void sendOrder(boolean[] checkedItems) {
        String html = OrderHtmlBuilder.buildOrderHtml(context, orderRowId);
        // && binds tighter than ||, so the export is built when the accounts email is chosen with
        // the attachment setting on, or whenever upload is chosen.
        boolean useAttachment = checkedItems[1] && SettingsStore.getFlag(database, "attachment")
                || checkedItems[2];
        String attachment = useAttachment ? buildOrderText() : null;
        boolean manually = SettingsStore.getBoolean(database, "sendEmailsNanually", true);
        ArrayList<String> toList = new ArrayList<>();
        if (checkedItems[0]) {
            String[] columns = {"email"};
            String[] args = {customerId};
            Cursor cursor = database.query("customers", columns, "customerId=?", args, null, null,
                    null, "1");
            // A customer with no row aborts the whole send, including any accounts email or
            // upload.
            if (cursor.moveToFirst()) {
                String customerEmail = cursor.getString(0);
                cursor.close();
                toList.add(customerEmail);
            }
            else {
                cursor.close();
                AppUtils.showInfoDialog(context, R.string.send_order, R.string.no_customer_email);
                return;
            }
        }
        if (checkedItems[1]) {
            String accountsEmail = SettingsStore.getString(database, "accountsEmail");
            // In manual mode an empty accounts address is still added, and the email app opens
            // with an empty recipient.
            if (accountsEmail.length() != 0 || manually) toList.add(accountsEmail);
            else {
                AppUtils.showInfoDialog(context, R.string.send_order, R.string.no_hq_email);
                return;
            }
        }
        int n = toList.size();
        if (n > 0) {
            String[] toRecipients = toList.toArray(new String[n]);
            String subject = "Order " + orderNumber;
            if (manually) {
                Intent intent = buildEmailIntent(toRecipients, subject, html, attachment);
                if (intent == null) return;
                Intent chooser = Intent.createChooser(intent, context.getString(R.string.send_email));
                context.startActivity(chooser);
                // finish does not stop this method, so the upload and the dirty flag update below
                // still run.
                activity.finish();
            }
            else {
                // The stored service index picks matching entries from the domain and SMTP server
                // resource arrays.
                int service = SettingsStore.getInt(database, "service");
                String domain = context.getResources().getStringArray(R.array.service_domains)[service];
                String smtpServer = context.getResources().getStringArray(R.array.service_smtp)[service];
                MailSender sender = buildMailMessage(domain, smtpServer, toRecipients, null,
                        subject, html, attachment);
                String error = sender.buildMessage(context);
                if (error != null) {
                    AppUtils.showInfoDialog(context, R.string.send_order, error);
                    return;
                }
                sender.send();
            }
        }
        if (checkedItems[2]) {
            String url = AppUtils.buildServerUrl(database, context, "order5", false);
            if (url == null) {
                AppUtils.showInfoDialog(context, R.string.send_order, R.string.no_web_server);
                return;
            }
            // Upload is only reached with checkedItems[2] set, which always builds the attachment
            // text above.
            new UploadOrderTask().execute(url, attachment);
        }
        String[] args = {Long.toString(orderRowId)};
        ContentValues values = new ContentValues();
        // Reached only when no step returned early, marking the order as sent.
        values.put("dirty", 0);
        database.update("orders", values, "_id=?", args);
    }

    public static void showSendDialog(final SQLiteDatabase database, final Activity activity,
                                      long orderRowId, int orderNumber, final String customerId) {
        SendOrderHelper.database = database;
        SendOrderHelper.context = activity;
        SendOrderHelper.activity = activity;
        SendOrderHelper.orderRowId = orderRowId;
        SendOrderHelper.orderNumber = orderNumber;
        SendOrderHelper.customerId = customerId;

        // Old .dat exports from earlier sends are removed before a new one can be written.
        for (File file : AppUtils.getExportDirectory(activity).listFiles()) {
            String name = file.getName();
            if (name.endsWith(".dat")) file.delete();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(SendOrderHelper.context);
        // Checkbox states start from the stored flags; the listener keeps the array in step with
        // the user's clicks.
        final boolean[] options = new boolean[sendOptionKeys.length];
        for (int i = 0; i < options.length; i++)
            options[i] = SettingsStore.getFlag(SendOrderHelper.database, sendOptionKeys[i]);
        builder.setMultiChoiceItems(R.array.send_options, options, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                options[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choices are saved before sending, so they persist even if the send stops with an
                // error.
                for (int i = 0; i < options.length; i++) {
                    SettingsStore.putBoolean(SendOrderHelper.database, sendOptionKeys[i], options[i]);
                }
                sendOrder(options);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.send_order);
        builder.show();
    }

    /**
     * Posts the attachment text to the server URL off the main thread; a status of 0 shows a short
     * success toast and any other value shows its error text in a long toast.
     */
    private static class UploadOrderTask extends AsyncTask<String, String, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            String url = params[0];
            String attachment = params[1];
            return AppUtils.sendPostRequest(database, url, "order", attachment);
        }

        @Override
        protected void onPostExecute(Integer status) {
            if (status == 0) {
                String msg = context.getString(R.string.order_uploaded);
                AppUtils.showShortToast(context, msg);
            }
            else AppUtils.showLongToast(context, AppUtils.getErrorText(context, status));
        }
    }
}
