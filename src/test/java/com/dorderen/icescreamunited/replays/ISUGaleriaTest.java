/*
 * Robolectric tests for ISUGaleria.guardarVideo, which copies a video file into the shared video
 * collection through MediaStore and returns an empty string on success or a message on failure.
 * The shadow content resolver records inserts, updates and deletes and serves a byte stream for
 * the row URI, so each test checks the exact calls made. On success the row is inserted as
 * pending, filled, then published; a failed copy deletes the row; before Android 10 nothing is
 * written.
 */
package com.dorderen.icescreamunited.replays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ISUGaleriaTest {
    private Context context;
    private ShadowContentResolver resolver;
    /**
     * The tests rely on the first insert getting id 1 on the primary external video volume.
     */
    private final Uri row = ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = shadowOf(context.getContentResolver());
    }

    @Test
    public void copiesTheVideoIntoAPendingRowThenPublishesIt() throws Exception {
        byte[] bytes = new byte[200_000];
        // A non-zero last byte makes a copy of the right length but wrong content fail.
        bytes[199_999] = 7;
        File video = new File(context.getCacheDir(), "v.mp4");
        Files.write(video.toPath(), bytes);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Bytes written to the row's output stream collect here for comparison.
        resolver.registerOutputStream(row, gallery);

        assertEquals("", ISUGaleria.guardarVideo(context, video.getPath(), "v.mp4", "video/mp4"));
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Movies/Ice Scream United", inserted.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        assertEquals("v.mp4", inserted.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        assertArrayEquals(bytes, gallery.toByteArray());
        assertEquals(row, resolver.getUpdateStatements().get(0).getUri());
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Video.Media.IS_PENDING));
    }

    @Test
    public void failedCopyDeletesTheHalfWrittenRowAndReturnsTheReason() {
        // The nonexistent source fails only after the row was inserted, so that row must be
        // deleted and never updated.
        String result = ISUGaleria.guardarVideo(context, "/no/such/replay.mp4", "r.mp4", "video/mp4");
        assertTrue(result, result.startsWith("FileNotFoundException: /no/such/replay.mp4"));
        assertEquals(java.util.List.of(row), resolver.getDeletedUris());
        assertTrue(resolver.getUpdateStatements().isEmpty());
    }

    @Test
    public void belowAndroid10NothingIsWritten() {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 28; the finally block restores the real level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals("android anterior a 10", ISUGaleria.guardarVideo(context, "/any.mp4", "a.mp4", "video/mp4"));
            assertTrue(resolver.getInsertStatements().isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
