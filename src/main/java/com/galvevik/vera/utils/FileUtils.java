package com.galvevik.vera.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Receives the written file, or null when writing failed.
     */
    public interface FileDownloadedCallBack {
        void onFileDownloaded(File file);
    }

    /**
     * The app's private files directory.
     */
    public static String getLocalFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Writes data to getLocalFilePath()/fileName and calls back with the file, or null on error.
     */
    public static void createFile(Context context, String fileName, byte[] data, FileDownloadedCallBack callBack) {
        callBack.onFileDownloaded(write(new File(getLocalFilePath(context)), fileName, data));
    }

    /**
     * Writes data to the public Downloads/folder/fileName, where the voicemail readers look, and
     * calls back with the file, or null on error.
     */
    public static void createExternalStorageFile(Context context, String folder, String fileName, byte[] data, FileDownloadedCallBack callBack) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folder);
        callBack.onFileDownloaded(write(dir, fileName, data));
    }

    public static void deleteFileInternal(Context context, String fileName) {
        File file = new File(getLocalFilePath(context), fileName);
        if (file.exists() && !file.delete()) {
            Logger.w("Cannot delete " + file.getAbsolutePath());
        }
    }

    /**
     * A path that FileInputStream can open: the path of a file Uri, otherwise a copy of the
     * content in the cache directory (each call overwrites the previous copy). Null on error.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            File copy = new File(context.getCacheDir(), "picked_file");
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            Logger.w("Cannot read " + uri + " : " + e.getMessage());
            return null;
        }
    }

    /**
     * The size in bytes from the provider, or the file's length for a file Uri. 0 when unknown.
     */
    public static long getFileSizeFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).length();
        }
        long size = 0;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                size = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return size;
    }

    private static File write(File dir, String fileName, byte[] data) {
        File file = new File(dir, fileName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.w("Cannot create " + dir.getAbsolutePath());
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file;
        } catch (Exception e) {
            Logger.w("Cannot write " + file.getAbsolutePath() + " : " + e.getMessage());
            // A partial file would be taken for a cached one.
            file.delete();
            return null;
        }
    }
}
