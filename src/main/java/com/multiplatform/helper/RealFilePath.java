package com.multiplatform.helper;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a Uri that a picker returned into the absolute path of a readable file, for code that
 * takes file paths (the native audio steps).
 *
 * - file:// gives its path.
 * - Document Uris of the external storage, downloads and media providers give the file they name.
 * - Other content:// Uris give the MediaStore "_data" column.
 * - When none of these yields a readable file, the content is copied into the app's cache folder
 *   ("picked") and that copy's path is returned.
 *
 * It returns null only when even the copy fails.
 */
public class RealFilePath {

    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";
    private static final String DOWNLOADS_DOCUMENTS = "com.android.providers.downloads.documents";
    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = null;
        try {
            path = directPath(context, uri);
        } catch (RuntimeException e) {
            path = null;
        }
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    /** The path the Uri names, without copying, or null. The file may not exist. */
    @SuppressLint("NewApi")
    private static String directPath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if (EXTERNAL_STORAGE_DOCUMENTS.equals(authority)) {
                // "primary:Music/a.mp3" or "1234-ABCD:Music/a.mp3" for a removable volume.
                String[] split = docId.split(":", 2);
                String relative = split.length > 1 ? split[1] : "";
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + relative;
                }
                return "/storage/" + split[0] + "/" + relative;
            }
            if (DOWNLOADS_DOCUMENTS.equals(authority)) {
                if (docId.startsWith("raw:")) {
                    return docId.substring("raw:".length());
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return dataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if (MEDIA_DOCUMENTS.equals(authority)) {
                // "audio:42", "video:42" or "image:42".
                String[] split = docId.split(":", 2);
                Uri contentUri;
                if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                if (split.length < 2) {
                    return null;
                }
                return dataColumn(context, contentUri, "_id=?", new String[] {split[1]});
            }
            return null;
        }
        return dataColumn(context, uri, null, null);
    }

    /** The MediaStore "_data" column of the first row, or null. */
    private static String dataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Copies the Uri's content into the cache folder and returns the copy's path, or null. */
    private static String copyToCache(Context context, Uri uri) {
        File target = new File(context.getCacheDir(), "picked");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            FileUtils.copyInputStreamToFile(in, target);
            return target.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            target.delete();
            return null;
        }
    }
}
