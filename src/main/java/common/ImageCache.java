package common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.ixverex.sales.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The product images: one JPEG per product, named by its product id, in the images directory
 * under the export directory; bitmaps already shown are kept in memory, and small thumbnails go
 * into products.thumbnail.
 */
public class ImageCache {

    private static final int IMAGE_SIZE = 512;
    private static final int THUMBNAIL_SIZE = 64;

    private static File imageDirectory;
    /** Decoded images by file path; LruCache is synchronized, so the thumbnail task may clear it. */
    private static final LruCache<String, Bitmap> bitmaps = new LruCache<>(32);

    public static void initialize(Context context) {
        imageDirectory = new File(AppUtils.getExportDirectory(context), "images");
        imageDirectory.mkdirs();
    }

    public static File getImageDirectory() {
        return imageDirectory;
    }

    public static void prepareImageDirectory() {
        imageDirectory.mkdirs();
    }

    public static File imageFile(String productId) {
        return new File(imageDirectory, productId + ".jpg");
    }

    public static void loadImage(ImageView view, File file) {
        String key = file.getPath();
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            bitmap = decodeFile(file, IMAGE_SIZE);
            if (bitmap != null) bitmaps.put(key, bitmap);
        }
        view.setImageBitmap(bitmap);
    }

    /** Forgets the decoded images, so changed files are read again. */
    public static void resetThumbnails(Context context) {
        bitmaps.evictAll();
    }

    public static void clearThumbnailTable(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.putNull("thumbnail");
        db.update("products", values, null, null);
    }

    /**
     * Stores a thumbnail of the file for the product named by the file name without its
     * extension ("A1.jpg" is product A1). False when the file is no image or no product has that
     * id.
     */
    public static boolean createThumbnail(SQLiteDatabase db, File file) {
        Bitmap bitmap = decodeFile(file, THUMBNAIL_SIZE);
        if (bitmap == null) return false;

        float scale = (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String productId = dot < 0 ? name : name.substring(0, dot);
        ContentValues values = new ContentValues();
        values.put("thumbnail", bytes.toByteArray());
        return db.update("products", values, "productId=?", new String[]{productId}) > 0;
    }

    /** Decodes a file at a power-of-two reduction that keeps its longer side at least size. */
    static Bitmap decodeFile(File file, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
