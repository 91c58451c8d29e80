/*
 * Builds a menu screen that links the app to a Dropbox account and moves data through a local
 * export directory. The authorize item starts an OAuth PKCE flow; onResume reads the resulting
 * token, saves it in preferences and builds the client that the upload and download tasks share.
 * Database items copy the live SQLite file into the export directory, transfer that copy to or
 * from the Dropbox root under its bare file name, and copy it back over the live file. Image items
 * download a zip into the same directory, expand it into the image cache directory, then rebuild
 * thumbnails from the files there. Long steps run as ProgressTask subclasses; onPause cancels the
 * one held in currentTask.
 */
package com.ixverex.sales;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import common.BaseActivity;
import common.ImageCache;
import common.MenuBuilder;
import common.Preferences;

/**
 * Screen for authorizing with Dropbox, moving the database file through the app directory, and
 * fetching, unzipping and thumbnailing images. Each long step runs as a ProgressTask.
 */
public class Dropbox extends BaseActivity
{
   //settings
   private final String zipFileName = "images.zip";
   /**
    * Client identifier given to every DbxRequestConfig built on this screen, both in onCreate and
    * after authorization.
    */
   final String appName = "Vanguard Sales Manager";
   /**
    * Key passed to the PKCE authorization flow started by the authorize item.
    */
   final String appKey = "YOUR_DROPBOX_APP_KEY";
   
   /**
    * Assigned only when a token is known, in onCreate from preferences or in onResume from a new
    * authorization; the transfer tasks use it and are started only while authorized is true.
    */
   private DbxClientV2 dropboxClient;
   /**
    * Gates the upload and both download items; cleared as soon as an authorization attempt starts,
    * so transfers are refused until onResume confirms a token.
    */
   private boolean authorized;
   private SQLiteDatabase database;
   /**
    * Most recent task started by the upload, download and thumbnail items, kept so onPause can
    * cancel it.
    */
   private ProgressTask currentTask;
   /**
    * Set by the authorize item so that onResume reads a token only when returning from the
    * authorization flow, not on every resume.
    */
   private boolean awaitingAuthResult = false;
   /**
    * Activity reference for the anonymous listeners and the inner task classes, where this would
    * name another object.
    */
   private Context context;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.grouped_layout);
      ImageCache.initialize(this);
      database = DatabaseHelper.getDatabase(this);
      currentTask = null;
      context = this;

      // A missing token reads back as the empty default, which leaves the screen unauthorized and
      // dropboxClient unassigned until the user authorizes.
      String accessToken = Preferences.getString(this, "accessToken", "");
      
      if (accessToken.equals(""))
      {
         authorized = false;
      }
      else
      {
         authorized = true;
         final DbxRequestConfig config = new DbxRequestConfig(appName);
         dropboxClient = new DbxClientV2(config, accessToken);
      }

      LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
      MenuBuilder menu = new MenuBuilder(this, layout);

      //authorization
      menu.addHeader(R.string.authorization);
      
      View item = menu.addItem(R.string.authorize, R.drawable.ic_menu_key);
      item.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // Set before the flow leaves this activity; onResume checks it on return and clears
            // it.
            awaitingAuthResult = true;
            authorized = false;
            DbxRequestConfig config = new DbxRequestConfig(appName);
            // Read and write access to file contents covers both the download and upload tasks.
            List<String> scopes = Arrays.asList("files.content.read",
                  "files.content.write");
            // Opens the authorization flow in another activity; this screen pauses and the token
            // is collected in onResume.
            Auth.startOAuth2PKCE(context, appKey, config, scopes);
         }
      });
      
      // The save, upload, download and restore items are added only when DatabaseStatus reports
      // the database as not empty.
      if (!DatabaseStatus.isEmpty(database))
      {
         //database
         menu.addHeader(R.string.database);
         
         item = menu.addItem(R.string.save, R.drawable.ic_menu_save);
         item.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               //export the file to the app directory
               SQLiteDatabase db = DatabaseHelper.getDatabase(context);
               // The copy starts from the path of the open database, and the boolean from copyFile
               // picks the info or error dialog.
               String sourceFileName = db.getPath();
               File sourceFile = new File(sourceFileName);
               
               File targetDirectory = AppUtils.getExportDirectory(context);
               String destinationFileName = DatabaseHelper.getDatabaseName(context);
               // Save, upload, download and restore all build this same export path, so each item
               // reads or writes the file the others use.
               File destinationFile = new File(targetDirectory, destinationFileName);

               boolean result = AppUtils.copyFile(sourceFile, destinationFile);

               if (result)
               {
                  AppUtils.showInfoDialog(context, R.string.save_database,
                        R.string.database_saved);
               }
               else
               {
                  AppUtils.showErrorDialog(context, R.string.save_database,
                        R.string.unable_to_save_database);
               }
            }
         });

         //upload
         item = menu.addItem(R.string.upload, R.drawable.ic_menu_upload);
         item.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               // Checked on each click, because authorization can be cleared by a new attempt
               // after the menu was built.
               if (authorized == false)
               {
                  AppUtils.showShortToast(context, R.string.not_authorized);
                  return;
               }

               //upload the exported file from the app directory
               File sourceDirectory = AppUtils.getExportDirectory(context);
               String sourceFileName = DatabaseHelper.getDatabaseName(context);
               File sourceFile = new File(sourceDirectory, sourceFileName);

               // Upload sends the exported copy, not the live database, so Save must have run
               // first; otherwise only a toast is shown.
               if (sourceFile.exists())
               {
                  String filePath = sourceFile.getPath();
                  // The task's context, title and progress style are assigned before execute, then
                  // the task is recorded for onPause.
                  UploadTask task = new UploadTask();
                  task.context = context;
                  task.titleResId = R.string.upload_database;
                  task.indeterminate = true;
                  task.execute(filePath);
                  currentTask = task;
               }
               else
               {
                  AppUtils.showShortToast(context, R.string.file_not_found);               
               }
            }
         });
         
         item = menu.addItem(R.string.download, R.drawable.ic_menu_downloads);
         item.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               if (authorized == false)
               {
                  AppUtils.showShortToast(context, R.string.not_authorized);               
                  return;
               }

               //download to the app directory
               File targetDirectory = AppUtils.getExportDirectory(context);
               String fileName = DatabaseHelper.getDatabaseName(context);
               File targetFile = new File(targetDirectory, fileName);
               // DownloadTask takes the remote name from this path's file name, so the database is
               // fetched from the Dropbox root under the local database file name.
               String filePath = targetFile.getPath();
               
               DownloadTask task = new DownloadTask();
               task.context = context;
               task.titleResId = R.string.download_database;
               task.indeterminate = true;
               task.execute(filePath);
               currentTask = task;
            }
         });
         
         item = menu.addItem(R.string.restore, R.drawable.ic_menu_refresh);
         item.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               File sourceDirectory = AppUtils.getExportDirectory(context);
               String sourceFileName = DatabaseHelper.getDatabaseName(context);
               File sourceFile = new File(sourceDirectory, sourceFileName);

               // Restore reads only the exported copy; when it is missing the dialog is shown and
               // the live database is left alone.
               if (!sourceFile.exists())
               {
                  AppUtils.showErrorDialog(context, R.string.restore_database,
                        R.string.file_not_found);
                  return;
               }
                              
               SQLiteDatabase db = DatabaseHelper.getDatabase(context);
               String destinationFileName = db.getPath();
               File destinationFile = new File(destinationFileName);
               // The database is closed through the helper before its file is deleted and
               // overwritten with the exported copy.
               DatabaseHelper.closeDatabase();
               destinationFile.delete();

               if (AppUtils.copyFile(sourceFile, destinationFile))
               {
                  AppUtils.showInfoDialog(context, R.string.restore_database,
                        R.string.restore_database_success);
               }
               else
               {
                  AppUtils.showErrorDialog(context, R.string.restore_database,
                        R.string.unable_to_restore_database);
               }
            }
         });   
      }
      
      //images
      menu.addHeader(R.string.images);
      
      item = menu.addItem(R.string.download, R.drawable.ic_menu_downloads);
      item.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            if (authorized == false)
            {
               AppUtils.showShortToast(context, R.string.not_authorized);               
               return;
            }

            //download to the app directory
            File targetDirectory = AppUtils.getExportDirectory(context);
            // The remote path becomes /images.zip at the Dropbox root, and the zip lands where
            // UnzipTask looks for it.
            File targetFile = new File(targetDirectory, zipFileName);
            String filePath = targetFile.getPath();
            
            DownloadTask task = new DownloadTask();
            task.context = context;
            task.titleResId = R.string.download_images;
            task.indeterminate = true;
            task.execute(filePath);
            currentTask = task;
         }
      });
      
      item = menu.addItem(R.string.expand, R.drawable.ic_menu_expand);
      item.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            //unzip downloaded images.zip
            UnzipTask task = new UnzipTask();
            // Determinate progress because UnzipTask publishes a count for each zip entry.
            task.context = context;
            task.titleResId = R.string.unzip_images;
            task.indeterminate = false;
            task.execute();
         }
      });
      
      item = menu.addItem(R.string.create_thumbnails, R.drawable.ic_menu_search);
      item.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            //create thumbnails for the expanded images
            ThumbnailTask task = new ThumbnailTask();
            task.context = context;
            task.titleResId = R.string.download_images;
            task.indeterminate = false;
            task.execute();
            currentTask = task;
         }
      });
      
      // Called once after every header and item has been added.
      menu.build();
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // The menu resource supplies the help item handled in onOptionsItemSelected.
      getMenuInflater().inflate(R.menu.dropbox, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Only the help item is handled here; any other id goes to the base class.
      int id = item.getItemId();
      
      if (id == R.id.help)
      {
         return showHelp();
      }

      return super.onOptionsItemSelected(item);
   }
   
   /**
    * Leaving the screen stops the recorded task so its work does not continue after the screen is
    * paused.
    */
   @Override
   protected void onPause ()
   {
      //cancel any pending task
      AsyncTask<String, Long, String> task = currentTask;
      if (task != null)
      {
         // Passing true asks for the running background thread to be interrupted, not just for the
         // result to be dropped.
         task.cancel(true);
      }
      super.onPause();
   }

   /**
    * Runs after the authorization activity returns, and also on every ordinary resume, which the
    * flag check ends early.
    */
   @Override
   public void onResume() {
      super.onResume();

      if (awaitingAuthResult == false) return;
      awaitingAuthResult = false;
      
      String accessToken = Auth.getOAuth2Token();

      // A null token means the flow ended without authorization; authorized stays false from the
      // click.
      if (accessToken == null)
      {
         AppUtils.showErrorDialog(this, R.string.dropbox, R.string.not_authorized);
      }
      else
      {
         AppUtils.showInfoDialog(this, R.string.dropbox, R.string.authorized);
         authorized = true;
         Preferences.put(this, "accessToken", accessToken);
         
         // The token is saved before the client is built, so a later onCreate restores the same
         // authorized state.
         DbxRequestConfig config = DbxRequestConfig.newBuilder(appName).build();
         dropboxClient = new DbxClientV2(config, accessToken);
      }
   }
   
   /**
    * Returns true so onOptionsItemSelected reports the help item as handled.
    */
   public boolean showHelp()
   {
      AppUtils.showHelp(this, "dropbox");
      return true;
   }

   /**
    * Comparing canonical paths resolves ".." segments and links, and the trailing separator stops
    * a sibling such as images2 matching images; for directory /data/img, "a/b.jpg" resolves to
    * /data/img/a/b.jpg and passes, while "../x" resolves to /data/x and fails.
    */
   private static boolean isInsideDirectory(File directory, File file) throws IOException
   {
      // The directory itself fails this test, because its canonical path lacks the appended
      // separator.
      String base = directory.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
   }

   /*Unzip task */
   private class UnzipTask extends ProgressTask     
   {
      /**
       * Expands each entry of images.zip from the export directory into the image cache directory,
       * returning a message string and setting success only once the loop finishes without an
       * exception.
       */
      @Override
      protected String doInBackground(String... params)
      {
         //prepare the file names
         File sourceDirectory = AppUtils.getExportDirectory(context);
         File zipFile = new File(sourceDirectory, zipFileName);
         File targetDirectory = ImageCache.getImageDirectory();
         
         //prepare the image directory
         ImageCache.prepareImageDirectory();
         
         String result;
         
         try
         {
            ZipFile zf = new ZipFile(zipFile);
            
            //number of entries to expand
            long total = zf.size();
            Enumeration<? extends ZipEntry> entries=zf.entries();
            
            // The loop runs zf.size() times and takes entries from the enumeration in step with
            // the counter.
            for (long progress=0; progress < total; progress++)
            {
               ZipEntry ze = entries.nextElement();
               
               //get file name and size
               String expandedFileName = ze.getName();
               long expandedFileSize = ze.getSize();
               
               //skip entries that would land outside the image directory
               File outputFile = new File(targetDirectory, expandedFileName);
               if (!isInsideDirectory(targetDirectory, outputFile))
               {
                  // A skipped entry still reports progress, so the count still reaches total.
                  publishProgress(progress, total);
                  continue;
               }
               
               //make missing folders; a folder entry needs nothing more
               outputFile.getParentFile().mkdirs();
               if (ze.isDirectory())
               {
                  outputFile.mkdir();
                  publishProgress(progress, total);
                  continue;
               }
         
               //prepare a buffer and open file
               byte[] buffer = new byte[(int)expandedFileSize];
               InputStream zin = zf.getInputStream(ze);
               
               //read the whole entry
               int offset = 0;
               // A single read may return fewer bytes than asked, so reading repeats until the
               // buffer is full or the stream returns -1.
               while (offset < buffer.length)
               {
                  int count = zin.read(buffer, offset, buffer.length - offset);
                  if (count < 0) break;
                  offset += count;
               }
               zin.close();
               
               //save extracted file
               FileOutputStream fos = new FileOutputStream(outputFile);
               // Writes the whole buffer in one call; an existing file of the same name is
               // replaced.
               BufferedOutputStream bos = new BufferedOutputStream(fos);
               bos.write(buffer);
               
               //flush buffers and get ready for the next file
               bos.flush();
               bos.close();
               
               //report progress
               publishProgress(progress, total);
            }

            zf.close();
            
            //set status
            result = String.format(context.getString(R.string.files_unzipped), total);
            success = true;
         }
         catch (Exception e)
         {
            // Any exception ends the loop early; its text becomes the message and success stays
            // false.
            result = e.toString();
         }
         
         return result;
      }
   }
   
   /*Thumbnail task */
   private class ThumbnailTask extends ProgressTask     
   {
      /**
       * Clears the thumbnail table and resets thumbnails, then creates one thumbnail per file in
       * the image directory, counting failures rather than stopping.
       */
      @Override
      protected String doInBackground(String... params)
      {
         File sourceDirectory = ImageCache.getImageDirectory();
         // Every entry in the directory, folders included, is passed to createThumbnail.
         File[] files = sourceDirectory.listFiles();
         long total = files.length;
         SQLiteDatabase database = DatabaseHelper.getDatabase(context);
         int errors = 0;
         
         ImageCache.clearThumbnailTable(database);
         
         // Both resets run before the loop, so the table ends up holding only thumbnails made in
         // this run.
         ImageCache.resetThumbnails(context);
                           
         //update all items on file
         for (long progress=0; progress < total; progress++)
         {
            //check the result
            if (ImageCache.createThumbnail(database, files[(int)progress]) == false)
            {
               // A false return counts as a failure; with 10 files and 2 failures, the message
               // reports 8 created and 2 failed.
               errors++;
            }

            //publish progress
            publishProgress(progress, total);
         }
         
         //set status
         String result = String.format(context.getString(R.string.thumbnails_created), total-errors, errors);
         // Always set, since failures are counted rather than thrown.
         success = true;
         
         return result;
      }
   }
      
   /*Dropbox download task */
   private class DownloadTask extends ProgressTask     
   {
      @Override
      protected String doInBackground(String... params)
      {
         String result;
         
         try
         {
            String localFileName = params[0];
            // The download goes to a part file that replaces the local file only once complete,
            // so a failed download keeps the earlier copy.
            File partFile = new File(localFileName + ".part");
            // Opening the part file creates it, or truncates one left by an earlier attempt.
            FileOutputStream outputStream = new FileOutputStream(partFile);
            
            File localFile = new File(localFileName);
            // Only the file name is kept, so a local path ending in images.zip reads /images.zip
            // from Dropbox.
            String remotePath = "/" + localFile.getName();
      
            //download the file
            dropboxClient.files().downloadBuilder(remotePath).download(outputStream);
            outputStream.close();
            // The rename happens only after the download returns and the stream is closed, so the
            // finished file replaces the earlier copy in one step.
            partFile.renameTo(localFile);
            
            //report the file size
            int fileSize = (int)localFile.length();
            // Integer division gives thousands of bytes, rounded down: 2,500 bytes is reported as
            // 2.
            int fileSizeK = fileSize/1000;
            result = String.format(context.getString(R.string.bytes_downloaded), fileSizeK);
            success = true;
         }
         catch (Exception e)
         {
            // On failure the message carries the exception text and success stays false.
            result = e.toString();
         }
         
         return result;
      }
   }
   
   /*Dropbox upload task */
   private class UploadTask extends ProgressTask     
   {
      @Override
      protected String doInBackground(String... params)
      {
         String result;
         
         try
         {
            String sourceFileName = params[0];
            // The stream is opened from the exported copy path passed by the upload item.
            FileInputStream inputStream = new FileInputStream(sourceFileName);
            
            File sourceFile = new File(sourceFileName);
            String destinationFileName = "/" + sourceFile.getName();
      
            //upload the file
            UploadBuilder builder = dropboxClient.files().uploadBuilder(destinationFileName);
            // OVERWRITE replaces an existing file at the same Dropbox path instead of failing or
            // adding a renamed copy.
            builder.withMode(WriteMode.OVERWRITE);
            builder.uploadAndFinish(inputStream);
            inputStream.close();
            
            //report the file size
            int fileSize = (int)sourceFile.length();
            // Same rounding down as the download report: 999 bytes shows as 0.
            int fileSizeK = fileSize/1000;
            result = String.format(context.getString(R.string.bytes_uploaded), fileSizeK);
            success = true;
         }
         catch (Exception e)
         {
            // Any failure, including a missing file or a network error, becomes the returned
            // message with success left false.
            result = e.toString();
         }
         
         return result;
      }
   }
}
