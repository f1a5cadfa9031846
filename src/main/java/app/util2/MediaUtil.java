/*
 * Stateless static helpers in three groups: bitmap decoding that applies EXIF rotation, disk-space
 * helpers for cache folders, and uri helpers that resolve names or file paths through
 * ContentResolver queries. Failures are logged through DLog and turned into null or zero instead
 * of being thrown. Both decoders go through rotateByExif, which may replace the decoded bitmap and
 * recycle the original.
 */
package app.util2;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.lorletra.propttsdk.utils.DLog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Picture decoding, file cache and content uri helpers shared by the screens and the repository.
 */
public abstract class MediaUtil {
    private static final String TAG = "MediaUtil";

    /**
     * Decodes the file and turns it upright by its EXIF orientation. Null when the file cannot be
     * decoded.
     */
    public static Bitmap decodeBitmapWithOrientation(String path) {
        // decodeFile returns null on failure, and rotateByExif passes that null through.
        return rotateByExif(path, BitmapFactory.decodeFile(path));
    }

    /**
     * Decodes the file scaled down by a power of two to about 1280 x 720, the size the chat list
     * loads its pictures at, and turns it upright.
     */
    public static Bitmap createThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The sample size doubles while halving once more would still leave a side at or above the
        // target. For example, 4000 x 3000 gives 2 (2000 x 1500 is still large), then 4 (a height
        // of 750 is still at least 720), then stops because 500 x 375 is below both limits, so it
        // decodes at 1000 x 750. When the bounds cannot be read, both sizes are -1, the loop does
        // not run and the second decode returns null.
        while (options.outWidth / (sampleSize * 2) >= 1280 || options.outHeight / (sampleSize * 2) >= 720) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return rotateByExif(path, BitmapFactory.decodeFile(path, options));
    }

    private static Bitmap rotateByExif(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            // Orientations other than the three plain rotations, the mirrored ones included, leave
            // degrees at 0, so the bitmap is returned as decoded.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            // An unreadable EXIF block leaves the picture unrotated instead of failing the decode.
            DLog.log(TAG, "rotateByExif " + path + " : " + e.getMessage());
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the same object, so only a distinct source is recycled; the
        // bitmap being returned is never freed.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Sum of the sizes of all files below dir, sub folders included.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            // Recurses into sub folders; a folder that cannot be listed adds 0.
            size += file.isDirectory() ? getFolderSize(file) : file.length();
        }
        return size;
    }

    /**
     * Deletes the files of dir, oldest first, until at least neededBytes are freed.
     */
    public static void trimFilesToSize(File dir, long neededBytes) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Sorts by last-modified time ascending, so the oldest files are deleted first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long freed = 0;
        for (File file : files) {
            // The total is checked before each delete, so a neededBytes of 0 deletes nothing. The
            // amount freed can overshoot by up to the size of the last file deleted.
            if (freed >= neededBytes) {
                break;
            }
            // Sub folders are skipped, not trimmed, and a failed delete adds nothing to the total.
            if (file.isFile()) {
                long length = file.length();
                if (file.delete()) {
                    freed += length;
                }
            }
        }
        DLog.log(TAG, "trimFilesToSize " + dir + " freed : " + freed);
    }

    /**
     * The name the content provider shows for the uri, or null when it has none.
     */
    public static String getDisplayName(Context context, Uri uri) {
        // For file uris the last path segment is the name, with no query needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getLastPathSegment();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read; a null column gives a null name.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            DLog.log(TAG, "getDisplayName " + uri + " : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The file system path behind the uri, or null when the uri is backed by no readable file.
     */
    public static String getFilePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            // For example, "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg", which
            // becomes the external storage root followed by /DCIM/a.jpg.
            String[] split = documentId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume is mapped; ids on other volumes give null.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // A "raw:" id already holds the path after its four-character prefix, which is
                // returned as is.
                if (documentId.startsWith("raw:")) {
                    return documentId.substring(4);
                }
                try {
                    // Numeric ids are looked up in the public downloads table; any other id
                    // without the raw prefix gives null through the NumberFormatException.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri;
                // The prefix picks the media table; for example, "image:42" queries the images
                // table for _id 42.
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equals(uri.getScheme())) {
            // A plain content uri is asked for its DATA column directly.
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // A path is returned only when that file can be read; otherwise the result is
                // null, as if no column were found.
                return (path != null && new File(path).canRead()) ? path : null;
            }
        } catch (Exception e) {
            // Any exception from the provider is logged and turned into null.
            DLog.log(TAG, "getDataColumn " + uri + " : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Whether the app may draw over other apps; always true before Android 6.0.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }
}
