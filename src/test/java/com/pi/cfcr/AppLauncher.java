/*
 * Launches the app for a person to look at rather than to check anything. It starts the local
 * stream server through StreamStandIn, builds HomeActivity through create, start and resume, and
 * lets the main looper run. It then draws the decor view into a bitmap saved as a PNG and prints
 * which player control shows, the volume slider's position and the web view's URL. The
 * try-with-resources destroys the server process once printing ends, even when a step throws.
 */
package com.pi.cfcr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.pi.cfcr.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README), not a test: starts the stream stand-in, launches HomeActivity
 * under Robolectric with native graphics, writes the whole screen to target/screen.png and prints
 * what shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        try (StreamStandIn ignored = new StreamStandIn(StreamStandIn.toneWav())) {
            HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Runs the work the activity posted during setup, so the screen drawn next includes
            // it.
            shadowOf(activity.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            // Sized to the decor view as laid out; ARGB_8888 keeps full color for the PNG.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality argument of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            SeekBar volume = activity.findViewById(R.id.fp_volumeControl);
            WebView website = activity.findViewById(R.id.ftw_webDisplay);
            System.out.println("screenshot: target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
            // Each call adds its name only when that view is visible, so the line lists every
            // visible control, for example "play " right after start.
            System.out.println("player control showing: " + showing(activity, R.id.fp_playControl, "play")
                    + showing(activity, R.id.fp_pauseControl, "pause") + showing(activity, R.id.fp_buffering, "buffering"));
            System.out.println("volume slider: " + volume.getProgress() + " of " + volume.getMax());
            System.out.println("website: " + website.getUrl());
        }
    }

    /**
     * VISIBLE gives the name plus a trailing space; INVISIBLE and GONE both give an empty string.
     */
    private static String showing(HomeActivity activity, int id, String name) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? name + " " : "";
    }
}
