/*
 * Calls two plugin entry points from a plain Activity and reads their effects through Robolectric
 * shadows as well as their return values. The notification step reads the newest child of the
 * content view and advances the paused main looper in virtual time, so the banner can be checked
 * before and after its duration. The gallery step writes a small file to the cache dir and
 * registers an output stream for one MediaStore row. It then prints the insert, update and delete
 * statements the resolver recorded. A second call with a source file that does not exist shows
 * that result.
 */
package com.dorderen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dorderen.icescreamunited.replays.ISUGaleria;
import com.dorderen.knotifications.NativeNotificationPlugin;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The game engine's part, and no more: it owns an Activity and calls the two plugins with real
 * input, printing what came back. Android (here Robolectric) is the host; its content resolver
 * takes the MediaStore row and the bytes written to it.
 * Run: mvn -B -q test -Dtest=GameEngineExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameEngineExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        // 1. In-game banner notification
        NativeNotificationPlugin.showNotification(activity, "Level complete!", "+250 coins", 3000);
        // Advancing 400 ms of virtual time runs what the plugin posted. After that the code reads
        // the banner from the view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // getChildAt(count - 1) picks the child most recently added to the content FrameLayout.
        // The casts fail if it is not a LinearLayout with FrameLayout params.
        LinearLayout banner = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        System.out.println("banner: title=\"" + ((TextView) banner.getChildAt(0)).getText()
                + "\" subtitle=\"" + ((TextView) banner.getChildAt(1)).getText()
                + "\" size=" + params.width + "x" + params.height + " px, left=" + params.leftMargin
                + " top=" + params.topMargin + " (screen " + content.getRootView().getWidth() + "x"
                + content.getRootView().getHeight() + ")");
        // Advancing by the 3000 ms duration passed above. getParent then tells whether the banner
        // was removed within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        System.out.println("banner after 3000 ms: " + (banner.getParent() == null ? "gone" : "still shown"));

        // 2. Save a replay video to the gallery
        File video = new File(activity.getCacheDir(), "replay.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // A short byte sequence, so the source file exists and is not empty.
            out.write(new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Row id 1 in the primary external video collection. Bytes written through
        // openOutputStream on this Uri land in gallery.
        Uri row = ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        resolver.registerOutputStream(row, gallery);
        String result = ISUGaleria.guardarVideo(activity, video.getPath(), "replay.mp4", "video/mp4");
        System.out.println("guardarVideo returned \"" + result + "\"");
        // get(0) reads the first recorded insert and update. Either throws
        // IndexOutOfBoundsException if none was recorded.
        System.out.println("MediaStore row " + row + ": "
                + resolver.getInsertStatements().get(0).getContentValues() + ", " + gallery.size()
                + " bytes copied, then " + resolver.getUpdateStatements().get(0).getContentValues());

        // The path names a file that was never written. getDeletedUris then lists every Uri
        // deleted so far in this run.
        String missing = ISUGaleria.guardarVideo(activity, new File(activity.getCacheDir(), "none.mp4").getPath(), "none.mp4", "video/mp4");
        System.out.println("missing source: \"" + missing + "\", row removed: " + resolver.getDeletedUris());
    }
}
