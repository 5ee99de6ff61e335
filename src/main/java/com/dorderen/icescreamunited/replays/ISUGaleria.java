/*
 * Copies a video file from a filesystem path into the shared Movies/Ice Scream United folder
 * through MediaStore, on Android 10 and later only. It inserts a pending row, streams the bytes
 * into it, then clears the pending flag, and deletes the row if any step throws.
 */
package com.dorderen.icescreamunited.replays;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ISUGaleria {

    private ISUGaleria() {
    }

    /**
     * Returns an empty string on success; any other result is a readable error text, including the
     * exception class name and message.
     */
    public static String guardarVideo(Context context, String srcPath, String displayName, String mimeType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return "android anterior a 10";
        } else {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Ice Scream United");
            // A pending entry stays hidden from other apps until the copy finishes.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            Uri uri = null;
            try {
                // 1. Insert the row first
                uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri == null) {
                    return "MediaStore no ha creado la entrada";
                }

                // 2. Now open the streams
                try (InputStream is = new FileInputStream(srcPath);
                     OutputStream os = resolver.openOutputStream(uri);
                     ) {
                    if (os == null) {
                        throw new IOException("no se puede escribir en la galeria");
                    }

                    // Copies in 64 KiB chunks until read reports end of stream.
                    byte[] buffer = new byte[0x10000];
                    int read;
                    while ((read = is.read(buffer)) > 0) os.write(buffer, 0, read);
                }

                // Clearing the values first makes the update change only IS_PENDING, which
                // publishes the finished video.
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);

                return "";
            } catch (Exception e) {
                try {
                    // Removes the partly written entry so no incomplete video is left behind.
                    if (uri != null) resolver.delete(uri, null, null);
                } catch (Exception ignored) {}
                return e.getClass().getSimpleName() + ": " + e.getMessage();
            }

        }
    }

}
