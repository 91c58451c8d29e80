package com.ixverex.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;

public class AppUtils {
    private static int savedScrollY;
	static String lastError;
	
	final static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The locale's short date style.
	 */
	final static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	
	/** Formatter for percentage values */
	private final static NumberFormat percentFormat = NumberFormat.getPercentInstance();
	/** General number formatter */
	private final static NumberFormat numberFormat = NumberFormat.getNumberInstance();
	/** Formatter for currency values */
	private final static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
			
	static void showInfoDialog(Context context, int titleId, int messageId) {
    	showInfoDialog(context, titleId, context.getString(messageId));
    }

	static void showAlertDialog(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
    
    static void showAlert(Context context, int resId) {
		showAlert(context, context.getString(resId));    	
    }
    
    static void  showDialog(Context context, int titleId, String message, int iconId) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(titleId);
    	builder.setIcon(iconId);
    	builder.setMessage(message);
    	builder.setPositiveButton(R.string.ok, null);
    	builder.show();
    }
    
    static String getResponseError(HttpURLConnection connection) {
    	String message = null;
    	try {
			// A null result means the status was exactly 200. Any other status, including other
			// 2xx codes, returns the server's message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				 message = connection.getResponseMessage();
			}
		} catch (IOException e) {
			message = e.getMessage();
		}
    	return message;
    }
    
    /**
     * Sets up swipe navigation within a form,
     * passing an SQLiteDatabase, the form Activity,
     * the position within the list and the adapter.
     */
    static void setupSwipeNavigation(SQLiteDatabase db, Activity activity,
    		final int position, final SimpleCursorAdapter adapter) {
    	if (position == -1) {
    		return; // form not in swipe mode
    	}
		final ScrollView scrollView = (ScrollView) activity.findViewById(R.id.scrollView);
    	// "top" is the scroll offset that the previous form put in its intent when it was swiped
    	// away.
    	final int top = activity.getIntent().getIntExtra("top", 0);
    	// restore the scroll position after layout
    	(new Handler()).post(new Runnable() {
			
			@Override
			public void run() {
				scrollView.setScrollY(top);
			}
		});

    	// set a listener to detect swipe left/right
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			private float touchDownX, touchDownY;
			private boolean swiping = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchDownX = event.getX();
					touchDownY = event.getY();
			    	// Stored statically so the next form can open at the same scroll offset.
			    	savedScrollY = scrollView.getScrollY();
					swiping = true;
					break;
					
				case MotionEvent.ACTION_MOVE:
					// If the down event was not seen here, the first move starts the gesture
					// instead.
					if (! swiping) {
						touchDownX = event.getX();
						touchDownY = event.getY();
						swiping = true;
					}
					break;
					
				case MotionEvent.ACTION_UP:
					if (! swiping) {
						break;
					}
					boolean left;
					swiping = false;
					float upX = event.getX();
					float upY = event.getY();
					// Distances are in pixels. For example, 200 across with 100 of vertical drift
					// counts as a swipe, while 100 across or 300 of drift does not.
					if (Math.abs(upY - touchDownY) > 250 || Math.abs(upX - touchDownX) < 120) {
						// detect exceeding maximum drift or minimum swipe
						break;
					}
					int offset;
					// A finger moving right goes to the previous record, and a finger moving left
					// goes to the next.
					if (upX > touchDownX) {
						left = true;
						offset = -1; // previous record
					} else {
						left = false;
						offset = 1; // next record
					}
					int newPosition = position + offset;
					Cursor cursor = adapter.getCursor();
					// This fails past the first or last row, so a swipe at either end does
					// nothing.
					if (! cursor.moveToPosition(newPosition)) {
						break;
					}
					// Column 0 of the adapter's cursor is taken as the record _id.
					long id = cursor.getLong(0);
					Intent intent = new Intent(activity, activity.getClass());
					intent.putExtra("id", id);
					intent.putExtra("position", newPosition);
					intent.putExtra("top", savedScrollY);
					activity.startActivity(intent);
					if (left) {
						activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					} else {
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					}
					// Finishing makes each swipe replace the current form rather than stack a new
					// one on top.
					activity.finish();
					return true;
				}
				// Unhandled events return false so the ScrollView still scrolls normally.
				return false;
			} // end onTouch
		});
	}
    
    /**
     * Creates a Tax Rates SimpleCursorAdapter adapter.
     */
    static SimpleCursorAdapter createTaxRateAdapter(SQLiteDatabase db, Context context) {
		Cursor taxCursor = db.rawQuery(
				"SELECT _id, description FROM taxRates ORDER BY seq, code", null);
		String[] taxColumns = new String[] { "description"};
		int[] taxViewIds = new int[] { android.R.id.text1 };
		// The extra row always sits first, at position 0, with _id -1 so a spinner can show and
		// store "not specified".
		MatrixCursor extras = new MatrixCursor(new String[] { "_id", "description", "rate" } );
		extras.addRow(new String[] { "-1", context.getString(R.string.not_specified), "" });
		MergeCursor taxRateCursor = new MergeCursor(new Cursor[] { extras, taxCursor });
		return new SimpleCursorAdapter(context,
				android.R.layout.simple_spinner_item,
				taxRateCursor, taxColumns, taxViewIds, 0);
    }
    
    /**
     * Shows a (blocking) error dialog. Title and message are in String resources.
     * @param context the context to show the dialog in
     * @param titleId: ID of the title resource
     * @param messageId: ID of the message resource
     */
    static void showErrorDialog(Context context, int titleId, int messageId) {
		showDialog(context, titleId, context.getString(messageId),
				2131099686);
	}
	
    /**
     * Converts a date string (in display format) to ISO format.
     * @param displayDate: the date in display format
     * @return the date in ISO format or an empty string if can not be parsed
     */
	static String toIsoDate(String displayDate) {
    	String result = "";
    	// Empty input gives an empty result without parsing, and so does unparseable input. Null
    	// is not accepted.
    	if (displayDate.length() != 0) {
    		try {
    			Date date;
    			date = dateFormat.parse(displayDate);
    			result = isoDateFormat.format(date);
    		} catch (ParseException e) {
    		}
    	}
    	return result;
	}

	/**
	 * Returns a string resource ID describing the failure, or 0 when the server answered '0'.
	 * http_error and file_io_error also leave details in lastError for getErrorText.
	 */
	public static int sendPostRequest(SQLiteDatabase db, String url, String key, String value) {
		int result;
        AbstractHttpClient httpclient = new DefaultHttpClient();
        String platform = SettingsStore.getStringOrDefault(db, "platform", "php");
 		// Set timeout parameters only for php
		if (platform.equals("php")) {
	        HttpParams httpParameters = new BasicHttpParams();
	        int timeout = 15000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
	        HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			httpclient.setParams(httpParameters);
        } 
        BasicHttpContext localContext = new BasicHttpContext();
        HttpPost httppost = new HttpPost(url);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair(key, value));
        try {
    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost, localContext);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Any 2xx status is accepted. Other statuses store the reason phrase and report
			// http_error.
			if (statusCode >= 200 && statusCode <= 299) {
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				// Only the first byte of a 2xx body is read. -1 means the body was empty and
				// becomes no_response; otherwise the byte is decoded by statusToResource.
				int mobileStatus = is.read();
				result = mobileStatus == -1 ?
						R.string.no_response :
						statusToResource(mobileStatus);
			} else {
				lastError = statusLine.getReasonPhrase();
				result = R.string.http_error;
			}
		} catch (UnsupportedEncodingException e) {
			result = R.string.unsupported_encoding;
		} catch (IOException e) {
			lastError = e.getMessage();
			result = R.string.file_io_error;
		} catch (IllegalArgumentException e) {
			result = R.string.illegal_argument;
		} catch (IllegalStateException e) {
			result = R.string.illegal_state;
		}
		httpclient.getConnectionManager().shutdown();
        return result;
	}

	static String buildServerUrl(SQLiteDatabase db, Context context,
			String page, boolean allowInDemo) {
		String serverUrl, extension;
		String companyId, employeeId, serverPassword;
		int ordinal = SettingsStore.getIntOrDefault(db, "serverType", SettingsStore.LicenseType.NONE.ordinal());
		// The stored value is an index into LicenseType.values(), so reordering the enum changes
		// which type a saved setting selects.
		SettingsStore.LicenseType type = SettingsStore.LicenseType.values()[ordinal];
		switch (type) {
		case NONE:
			showAlert(context, R.string.server_none);
			return null;
		case DEMO:
			serverUrl = "https://sales-server.example/server";
			extension = "php";
			// A null return means an alert has already been shown, so callers should just stop.
			if (! allowInDemo) {
				showAlert(context, R.string.not_available_in_demo);
				return null;
			}
			companyId = "1";
			serverPassword = "password";
			employeeId = "1";
			break;
		case VIRTUAL:
			serverUrl = "https://sales-server.example/server";
			extension = "php";
			companyId = SettingsStore.getString(db, "companyId");
			employeeId = SettingsStore.getString(db, "employeeId");
			serverPassword = SettingsStore.getString(db, "serverPassword");
			break;
		// Every other license type needs a valid key and takes the server, credentials and
		// extension from settings.
		default:
			// normal key
			String key = SettingsStore.getString(db, "key");
			if (! KeyVerifier.isValidKey(context, key)) {
				showAlert(context, R.string.invalid_license_key);
				return null;
			}
			companyId = SettingsStore.getString(db, "companyId");
			employeeId = SettingsStore.getString(db, "employeeId");
			serverPassword = SettingsStore.getString(db, "serverPassword");
			serverUrl = SettingsStore.getString(db, "serverUrl");
			extension = SettingsStore.getStringOrDefault(db, "platform", "php");
			break;
		}
		try {
			// Only the password is URL-encoded; companyId and employeeId are appended as stored.
			serverPassword = URLEncoder.encode(serverPassword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d("Utils", "encoding error");
		}
		
		String urlParameters = "companyId=" + companyId + "&employeeId=" + employeeId +
				"&password=" + serverPassword;
		// For example, page "orders" on the php platform gives
		// <serverUrl>/orders.php?companyId=1&employeeId=1&password=<encoded>.
		return serverUrl + "/" + page +  "." + extension + "?" + urlParameters;
	}

	static void showAlert(Context context, String message) {
		AppUtils.showAlertDialog(context, message);
	}
	
    static void showInfoDialog(Context context, int titleId, String message) {
		showDialog(context, titleId, message, 2131099692);
	}
	
    static void showErrorDialog(Context context, int titleId, String message) {
		showDialog(context, titleId, message, 2131099686);
	}

	static void showLongToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
    static String getErrorText(Context context, int messageId) {
    	String result = context.getString(messageId);
    	// Only these two messages take a format argument. It is filled from lastError, which holds
    	// whatever the most recent failure stored.
    	if (messageId == R.string.file_io_error || messageId == R.string.http_error) {
    		result = String.format(result, lastError);
    	}
    	return result;
    }
    
    /**
     * Converts a server status response to a string resource.
     * A value of 0 (ASCII zero) is converted to 0
     * 1 converted to R.string.unable_to_open_database
	 * 2 converted to R.string.file_too_large
	 * 3 converted to R.string.unable_to_execute_query
	 * 4 converted to R.string.invalid_login
	 * 5 converted to R.string.not_authorised
	 * 6 converted to R.string.files_not_set
	 * 7 converted to R.string.file_not_found
	 * any other value converted to R.string.bad_status
     * @param mobileStatus the status character returned by the server
     * @return the string resource ID, or 0 for success
     */
     static int statusToResource(int mobileStatus) {
    	// Entry 0 stays 0 so that status '0' means success. The other entries are resource IDs in
    	// the order the server numbers them, so they must not be reordered.
    	int[] errors = new int[] {
			0, R.string.unable_to_open_database, R.string.file_too_large,
			R.string.unable_to_execute_query, R.string.invalid_login, R.string.not_authorised,
			R.string.files_not_set, R.string.file_not_found };
    	// The server replies with a status character, not a number. Subtracting 48 (ASCII '0')
    	// turns '0'..'7' into array indexes 0..7, so '4' (52) gives index 4, invalid_login.
    	int errorIndex = mobileStatus - 48;
    	int result;
    	// The bounds match the eight entries of errors. Any other byte, including letters or
    	// values below '0', gives bad_status.
    	if (errorIndex >= 0 && errorIndex <= 7) {
    		result = errors[errorIndex];
    	} else {
    		result = R.string.bad_status;
    	}
    	return result;
    }
	
	static HttpURLConnection openGetConnection(String url) throws IOException {
		URL parsedUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) parsedUrl.openConnection();
		connection.setReadTimeout(10000);
		connection.setConnectTimeout(15000);
		connection.setRequestMethod("GET");
		connection.setDoInput(true);
		// Connecting here means an unreachable host surfaces as an IOException from this method.
		// The limits are 15 s to connect and 10 s for each read.
		connection.connect();		
		return connection;
	}
	
	/**
	 * Returns false when the destination cannot be opened or a read or write fails.
	 */
	static boolean copyStreamToFile(InputStream inputStream,
			File destinationFile) {
	
		OutputStream outputStream;
	
		try {
			outputStream = new FileOutputStream(destinationFile);
		} catch (FileNotFoundException fnfe) {
			return false;
		}
	
		byte[] buffer = new byte[1024];
	
		int length;
		try {
			while ((length = inputStream.read(buffer)) != -1) {
				// Only length bytes are written, because the last read may fill just part of the
				// buffer.
				outputStream.write(buffer, 0, length);
			}
			inputStream.close();
			outputStream.close();
			return true;
		} catch (IOException e) {
			Log.d("Utils", e.getMessage());
			return false;
		}
	}
	
	static boolean copyFile(File sourceFile, File destinationFile) {
		boolean result;
		try {
			InputStream inputStream = new FileInputStream(sourceFile);
			result = copyStreamToFile(inputStream, destinationFile);
		} catch (FileNotFoundException e) {
			result = false;
			Log.d("Utils", "file not found");
		}
		return result;
	}
	
    /**
     * Converts a locale-specific currency string to a double value.
     * First tries to use the Currency Format (which expects a currency symbol).
     * If that fails, then uses a number format with grouping separators.
     * @param currency: locale-specific currency
     * @return the corresponding double value
     * @throws ParseException if currency value is invalid.
     */
	public static double parseCurrency(String currency) throws ParseException {
		double result;
		try {
			result = currencyFormat.parse(currency).doubleValue();
		} catch (ParseException e) {
			// This is the fallback for input without a currency symbol. A ParseException from this
			// second attempt reaches the caller.
			result = numberFormat.parse(currency).doubleValue();
		}
		return result;
	}
	
    static AlertDialog.Builder createDeleteDialog(Activity activity,
			int title, String name, int messageId) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
	    alertDialog.setTitle(title);
	
	    // add the form-specific elements
	    View view = activity.getLayoutInflater().inflate(R.layout.delete_dialog, null);
	    ((TextView) view.findViewById(R.id.name)).setText(name);
	    ((TextView) view.findViewById(R.id.message)).setText(messageId);
	    alertDialog.setView(view);
	    // Only Cancel is added; the caller supplies the confirming button.
	    alertDialog.setNegativeButton(R.string.cancel, null);
	    return alertDialog;
	}
	
    /**
     * Converts a date string (in ISO format) to display format.
     * @param isoDate date in ISO format
     * @return the date in display format or an empty string if isoDate cannot be parsed
     */
   static String toDisplayDate(String isoDate) {
    	Date date;
    	String result = "";
    	// Empty or unparseable input gives an empty string.
    	if (isoDate.length() != 0) {
	    	try {
	    		date = isoDateFormat.parse(isoDate);
	    		result = dateFormat.format(date);
	    	} catch (ParseException e) {
	    	}
    	}
    	return result;
    }

	static String getDeviceId(Context context) {
		String androidId;
		
		// the Android ID is only used from API 26
		if (Build.VERSION.SDK_INT >= 26) {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			androidId = androidId.substring(4);
		} else {
			// fixed ID for older versions
			androidId = "000000000000000";
		}
		return androidId;
	}

	/**
	 * Shows a page from the help site using a web browser.
	 */
	static void showHelp(Context context, String page) {
		// page is the help file name without the .html extension.
		String url = String.format("https://help.example/help/%s.html", page);
		Browser.open(context, url, R.string.help);
	}
	
	/**
	 * Shows a short Toast message for a resource ID.
	 * @param context: current application context
	 * @param resId: a string resource ID
	 */
	static void showShortToast(Context context, int resId) {
		showShortToast(context, context.getString(resId));
	}
	
	public static void showShortToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Converts a percentage string to a double.
	 * First tries to use a percent format (with % symbol).
	 * If that fails, parses a plain number and divides it by 100,
	 * for example 20 for 20%.
	 * @param percent: locale-specific percentage to parse
	 * @return the corresponding double value
	 * @throws ParseException if the percentage is in an invalid format.
	 */

	static double parsePercent(String percent) throws ParseException {
		double result;
		try {
			result = percentFormat.parse(percent).doubleValue();
		} catch (ParseException e) {
			// Both "20%" and "20" give 0.2.
			result = numberFormat.parse(percent).doubleValue() / 100;
		}
		return result;
	}

	/**
	 * Formats a percentage value, using percentFormat with the given
	 * maximum number of decimal places.
	 * @param rate: the percentage value to be formatted
	 * @param decimalPlaces: the maximum number of decimal places
	 * @return the formatted percentage
	 */
	static String formatPercent(double rate, int decimalPlaces) {
		NumberFormat format = percentFormat;
		format.setMaximumFractionDigits(decimalPlaces);
		// rate is a fraction: 0.175 formats as 17.5%.
		return format.format(rate);
	}
	
	/**
	 * Formats a percentage value using a maximum of 4 decimal places.
	 * @param rate: the percentage value to format
	 * @return the formatted value
	 */
	static String formatPercent(double rate) {
		return formatPercent(rate, 4);
	}
	/**
	 * Creates a temporary HTML file.
	 * @param content: HTML file content
	 * @param prefix: temp file prefix
	 * @return the temporary file or null if an error occurred.
	 */
	public static File createTempHtmlFile(String content, String prefix) {
		File file;
		try {
			file = File.createTempFile(prefix, ".html");
			FileOutputStream fileStream = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(fileStream);
			writer.write(content);
			writer.close();
		} catch (IOException e) {
			// Null tells the caller that creating or writing the file failed.
			file = null;
		}
		return file;
	}
	
	/**
	 * Returns the export directory.
	 * @param context the current application or activity context
	 * @return the directory to export to
	 */
	public static File getExportDirectory(Context context) {
		String dirName = "Vanguard";
		// getExternalFilesDir returns null when shared storage is unavailable. The directory is
		// not created here.
		File path = context.getExternalFilesDir(null);
		return new File(path, dirName);
	}
	
	/**
	 * Formats a value as a currency amount.
	 * @param value the currency value to format
	 * @return the formatted amount
	 */
	public static String formatCurrency(double value) {
		return currencyFormat.format(value);
	}

	/**
	 * Converts a locale-specific numeric string to a double value.
	 * @param number: non-currency number
	 * @return the numeric value
	 * @throws ParseException if number is invalid
	 */
	public static double parseNumber(String number) throws ParseException {
		return numberFormat.parse(number).doubleValue();
	}

	public static String formatNumber(double value) {
		return numberFormat.format(value);
	}
}
