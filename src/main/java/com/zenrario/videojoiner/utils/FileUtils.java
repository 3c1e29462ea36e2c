package com.zenrario.videojoiner.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

/**
 * Looks up what lies behind a Uri handed back by the camera, a gallery or a file picker.
 */
public class FileUtils {

    /**
     * The file path behind a file:// or content:// Uri, or null when the Uri names no file the app
     * can read by path (callers then read the content through the ContentResolver).
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if (split.length < 2) {
                return null;
            }
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // "primary:DCIM/a.jpg" is a path on the shared storage.
                return "primary".equalsIgnoreCase(split[0])
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // "image:42" is row 42 of the media store's images.
                Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                return queryString(context, contentUri, MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        return queryString(context, uri, MediaStore.MediaColumns.DATA, null, null);
    }

    /**
     * The display name of the Uri's content, e.g. "IMG_1.jpg"; for a file Uri, its last path
     * segment.
     */
    public static String getFileName(Context context, Uri uri) {
        String name = null;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            name = queryString(context, uri, OpenableColumns.DISPLAY_NAME, null, null);
        }
        if (name == null || name.length() == 0) {
            name = uri.getLastPathSegment();
        }
        return name;
    }

    /**
     * One column of the first row, or null when there is no such row, column or value.
     */
    private static String queryString(Context context, Uri uri, String column, String selection,
                                      String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
