/*
 * Drives the customer list and edit screens under Robolectric against the sample database, then
 * checks the HTTP helper and status mapping that customer uploads use. setUp gives each test the
 * application and the database SampleData.use returns, so tests can query what the screens wrote.
 * edit() clicks a list row and builds EditCustomer from the intent that click started, so each
 * test follows the real screen flow. A local JDK HttpServer answers AppUtils.sendPostRequest, and
 * OrdersTest supplies the alertMessage, count and shows helpers.
 */
package com.ixverex.sales;

import static com.ixverex.sales.OrdersTest.alertMessage;
import static com.ixverex.sales.OrdersTest.count;
import static com.ixverex.sales.OrdersTest.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Customers, EditCustomer and the server rules their upload rests on (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The screens and the assertions share this database, so a direct query sees what a screen
        // saved.
        db = SampleData.use(app);
    }

    /** Taps a row of Customers (Acme, Green Thumb, Northside) and opens the EditCustomer it starts. */
    private ActivityController<EditCustomer> edit(Customers customers, int position) {
        shadowOf(customers.getListView()).performItemClick(position);
        // getNextStartedActivity takes the intent the click launched, so EditCustomer gets the
        // extras Customers put in it; setup() runs create, start and resume.
        return Robolectric.buildActivity(EditCustomer.class, shadowOf(customers).getNextStartedActivity()).setup();
    }

    @Test
    public void customerEditsAreSavedOnPauseAndListed() {
        Customers customers = Robolectric.setupActivity(Customers.class);
        assertEquals(3, customers.getListAdapter().getCount());
        ActivityController<EditCustomer> edit = edit(customers, 0);
        ViewGroup form = edit.get().findViewById(R.id.layout);
        // The billing name is the first field of its section.
        for (int i = 0; i < form.getChildCount(); i++)
            if (shows(form.getChildAt(i), "Acme Hardware")) ((TextView) form.getChildAt(i).findViewWithTag("text")).setText("Zeta Tools");
        // The save happens on pause; the count checks that row C001 now carries the new name.
        edit.pause();
        assertEquals(1, count(db, "customers", "customerId='C001' AND name='Zeta Tools'"));
        // The result is RESULT_CANCELED, yet the assertion below needs the list to show the new
        // name, so the return must reload the list either way.
        shadowOf(customers).receiveResult(new Intent(app, EditCustomer.class), Activity.RESULT_CANCELED, null);
        // Ordered by name, the renamed customer comes last.
        assertTrue(shows(customers.getListAdapter().getView(2, null, customers.getListView()), "Zeta Tools"));
    }

    @Test
    public void importAsksForContactsFirst() {
        EditCustomer edit = edit(Robolectric.setupActivity(Customers.class), 0).get();
        shadowOf(edit).clickMenuItem(R.id.import1);
        // The first tap asks only for READ_CONTACTS.
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, shadowOf(edit).getLastRequestedPermission().requestedPermissions);
        // The request is all the first tap starts; the picker waits for the grant.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(edit).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With the permission granted, the same menu item goes straight to the contact picker.
        shadowOf(edit).clickMenuItem(R.id.import1);
        assertEquals(Intent.ACTION_PICK, shadowOf(edit).getNextStartedActivity().getAction());
    }

    @Test
    public void uploadNeedsAServerAndAValidKey() {
        EditCustomer edit = edit(Robolectric.setupActivity(Customers.class), 0).get();
        // types and alerts pair by index: NONE expects server_none, DEMO expects
        // not_available_in_demo, and REAL with the key "ABCD-1234" expects invalid_license_key.
        SettingsStore.LicenseType[] types = {SettingsStore.LicenseType.NONE, SettingsStore.LicenseType.DEMO, SettingsStore.LicenseType.REAL};
        int[] alerts = {R.string.server_none, R.string.not_available_in_demo, R.string.invalid_license_key};
        // The key is set once, so each pass changes only serverType.
        SettingsStore.putString(db, "key", "ABCD-1234");
        for (int i = 0; i < types.length; i++) {
            // serverType is stored as the enum's ordinal, so reordering LicenseType changes which
            // server each pass selects.
            SettingsStore.putInt(db, "serverType", types[i].ordinal());
            shadowOf(edit).clickMenuItem(R.id.upload);
            assertEquals(app.getString(alerts[i]), alertMessage());
        }
    }

    @Test
    public void postRequestReadsTheServersAnswer() throws Exception {
        final StringBuilder posted = new StringBuilder();
        // The path asks for the answer: /0 answers '0', /4 answers '4', / answers nothing, /fail a 500.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // posted collects every request body, so the exact-match check holds only because
                // it runs right after the first call.
                posted.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.substring(1).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer no body follows; the path "/" gives an empty body,
            // which sendPostRequest reports as no_response.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // The body is form-encoded as data=value, with the control character 1 escaped as %01;
            // the answer '0' maps to 0.
            assertEquals(0, AppUtils.sendPostRequest(db, url + "0", "data", "C001\001Acme"));
            assertEquals("data=C001%01Acme", posted.toString());
            // The answer '4' maps to invalid_login, the fifth entry of the table checked in
            // statusCharactersMapToMessages.
            assertEquals(R.string.invalid_login, AppUtils.sendPostRequest(db, url + "4", "data", ""));
            assertEquals(R.string.no_response, AppUtils.sendPostRequest(db, url, "data", ""));
            assertEquals(R.string.http_error, AppUtils.sendPostRequest(db, url + "fail", "data", ""));
            // After the 500, getErrorText fills the http_error format with the reason phrase
            // "Internal Server Error".
            assertEquals(String.format(app.getString(R.string.http_error), "Internal Server Error"), AppUtils.getErrorText(app, R.string.http_error));
            // https to a socket that answers in plain text fails as an I/O error, not a crash.
            try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                // The socket replies in plain HTTP, so the TLS handshake of the https request
                // cannot complete.
                new Thread(() -> {
                    try (Socket socket = plain.accept()) {
                        socket.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {}
                }).start();
                // The failed handshake comes back as file_io_error instead of an exception.
                assertEquals(R.string.file_io_error, AppUtils.sendPostRequest(db, "https://127.0.0.1:" + plain.getLocalPort() + "/", "data", ""));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusCharactersMapToMessages() {
        // Entry i is the expected resource for the status character '0' + i, e.g. '7' gives
        // file_not_found.
        int[] expected = {0, R.string.unable_to_open_database, R.string.file_too_large, R.string.unable_to_execute_query,
                R.string.invalid_login, R.string.not_authorised, R.string.files_not_set, R.string.file_not_found};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], AppUtils.statusToResource('0' + i));
        // '/' sits just below '0' and '8' just above '7'; these and a letter all give bad_status.
        for (int status : new int[] {'/', '8', 'x'}) assertEquals(R.string.bad_status, AppUtils.statusToResource(status));
    }

}
