/*
 * Downloads one table export over HTTP into a temp file, then loads it into the database while a
 * dialog shows progress. The execute parameters are, in order, the SQL that empties the table, the
 * URL, the insert statement and the expected column count. doInBackground runs downloadFile then
 * importFile; each returns 0 on success or a string resource id naming the error. onPostExecute
 * shows that error as an alert, or on 0 a toast with row, time and error counts. Cancelling the
 * dialog cancels the task, and both loops check for that after each chunk.
 */
package com.ixverex.sales;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class DownloadTask extends AsyncTask<String, Integer, Integer>
{
	/**
	 * Must be set before execute: the dialog and messages use it, and doInBackground opens the
	 * database with it.
	 */
	public Context context;
	private ProgressDialog progressDialog;
	private Date startTime;

	private String tempFilePath;
	/**
	 * Taken from the response header; -1 when unknown, which turns progress updates off.
	 */
	private int contentLength;
	// Import statistics
	private int columnCount;
	private int rowCount;
	private int errorCount;

	/**
	 * Returns 0 or an error string resource. The file starts with one status character mapped by
	 * AppUtils.statusToResource, where nonzero means the server reported an error. Each row after
	 * it is its columns joined by \1, then one more \1, then \2. Clearing and all inserts share
	 * one transaction that is marked successful only after the whole file is read, so a cancel, a
	 * bad row or a read error leaves the table as it was.
	 */
	private int importFile(SQLiteDatabase db, String clear_sql, String insert_sql)
	{
		InputStreamReader reader;
		try
		{
			InputStream stream = new FileInputStream(tempFilePath);
			reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
		}
		catch(FileNotFoundException e)
		{
			return R.string.file_not_found;
		}
		char[] buffer = new char[1];
		int ret;
		try { ret = reader.read(buffer); }
		catch(IOException e)
		{
			AppUtils.lastError = e.getMessage();
			return R.string.file_io_error;
		}
		// An empty file gives no_response.
		if(ret < 1) return R.string.no_response;
		ret = AppUtils.statusToResource(buffer[0]);
		if(ret != 0) return ret;
		// Data is okay,
		db.beginTransaction();
		db.execSQL(clear_sql);
		SQLiteStatement sql = db.compileStatement(insert_sql);
		buffer = new char[4096];
		int bytes = 0;
		rowCount = 0;
		errorCount = 0;
		String leftover = "";
		try
		{
			for(;;)
			{
				int read = reader.read(buffer);
				if(read == -1) break;
				bytes += read;
				// The second argument 1 marks the import phase; here the count is of characters
				// decoded, not bytes.
				publishProgress(bytes, 1);
				if(isCancelled())
				{
					db.endTransaction();
					return R.string.cancelled_by_user;
				}
				// Might need to insert the leftover string from last time
				String buf = leftover + new String(buffer, 0, read);
				// Limit -1 keeps trailing empty strings, so the last element is the text after the
				// final \2: empty when the chunk ended on a row end, or a partial row kept for the
				// next chunk. Example: "a\1b\1\2c" splits into "a\1b\1" and "c", and "c" waits for
				// the rest.
				String[] lines = buf.split("\2", -1);
				int maxline = lines.length;
				leftover = lines[--maxline]; // Last one is an incomplete line
				for(int line = 0 ; line < maxline ; line++)
				{
					// Cut off the end of line character \1
					String readline = lines[line];
					int len = readline.length();
					// Dropping the last character removes the extra \1, and limit -1 keeps empty
					// trailing columns; e.g. "a\1\1" becomes "a\1", which splits into "a" and "",
					// two columns.
					String[] columns = readline.substring(0, len - 1).split("\1", -1);
					// A wrong column count ends the import and rolls back everything, including
					// the clear.
					if(columns.length != columnCount)
					{
						db.endTransaction();
						return R.string.data_corruption;
					}
					sql.clearBindings();
					sql.bindAllArgsAsStrings(columns);
					// A row the database rejects adds to errorCount and is skipped; rowCount
					// counts every parsed row, failed ones included.
					try { sql.execute(); }
					catch(SQLException e)
					{
						++errorCount; // Count rows that failed to insert
					}
					++rowCount;
				}
			}
			reader.close();
			db.setTransactionSuccessful();
		}
		catch(IOException e)
		{
			AppUtils.lastError = e.getMessage();
			db.endTransaction();
			return R.string.file_io_error;
		}
		db.endTransaction();
		return 0;
	}

	@Override
	protected Integer doInBackground(String... downloads)
	{
		String clear_sql = downloads[0];
		String url = downloads[1];
		String insert_sql = downloads[2];
		columnCount = Integer.parseInt(downloads[3]);
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		int ret = downloadFile(url);
		if(ret != 0) return ret;
		ret = importFile(db, clear_sql, insert_sql);
		new File(tempFilePath).delete();
		return ret;
	}

	int downloadFile(String url)
	{
		try
		{
			InputStream input;
			OutputStream output;
			HttpURLConnection connection;
			byte data[] = new byte[1024];
			connection = AppUtils.openGetConnection(url);
			int total = 0;
			contentLength = connection.getContentLength();
			input = new BufferedInputStream(connection.getInputStream());
			tempFilePath = File.createTempFile("vanguard", null).getPath();
			output = new FileOutputStream(tempFilePath);
			for(;;)
			{
				int read = input.read(data);
				// The response is checked for an error after every read, before the end of stream
				// is handled.
				String error = AppUtils.getResponseError(connection);
				if(error != null)
				{
					AppUtils.lastError = error;
					return R.string.file_io_error;
				}
				if(read == -1) break;
				output.write(data,0,read);
				total += read;
				// The second argument 0 marks the download phase for onProgressUpdate.
				publishProgress(total, 0);
				if(isCancelled())
					return R.string.download_cancelled;
			}
			input.close();
			output.close();
			return 0;
		}
		catch(IOException e)
		{
			AppUtils.lastError = e.getMessage();
			return R.string.file_io_error;
		}
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		progressDialog.dismiss();
		if(result == 0)
		{
			// Success
			Date endTime = new Date();
			// Elapsed time in whole seconds; e.g. 2500 ms gives 2.
			int elapsed = (int)(endTime.getTime() - startTime.getTime()) / 1000;
			String message = String.format(context.getString(R.string.download_success), rowCount, elapsed, errorCount);
			AppUtils.showShortToast(context, message);
		}
		else
		{
			// Failure
			String message = AppUtils.getErrorText(context, result);
			AppUtils.showAlert(context, message);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// The download fills 0 to 60 and the import fills 60 to 100, both in proportion to
		// contentLength; e.g. with 1000, 500 downloaded gives 30 and 500 imported gives 80. The
		// long multiply keeps bytes times 60 from overflowing an int.
		if(contentLength == -1) return; // Can't show progress
		// 60% completion for download
		int amount;
		int bytes = values[0];
		if(values[1] == 0)
			amount = (int)(bytes * 60L / contentLength);
		else // 40% completion for importing
			amount = 60 + (int)(bytes * 40L / contentLength);
		progressDialog.setProgress(amount);
	}

	@Override
	protected void onPreExecute()
	{
		startTime = new Date();
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		String message = context.getString(R.string.downloading);
		progressDialog.setMessage(message);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		String label = context.getString(R.string.cancel);
		// Both this button and the back key call cancel(true), which the background loops see
		// through isCancelled.
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, label, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				cancel(true);
			}
		});
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				cancel(true);
			}
		});
		progressDialog.show();
	}
}
