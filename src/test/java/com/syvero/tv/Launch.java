/*
 * Starts the launcher in Robolectric with three installed apps under native graphics, prints each
 * visible text, and draws the decor view into an ARGB bitmap that it writes to
 * target/launch-home.png.
 */
package com.syvero.tv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs MainActivity in Robolectric on a TV screen with a few apps installed,
 * prints the texts on screen and writes target/launch-home.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        TestDevice.installApp("com.example.movies", "Movies", true);
        TestDevice.installApp("com.example.music", "Music", false);
        TestDevice.installApp("com.example.news", "News", true);
        MainActivity activity = TestDevice.startLauncher();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Texts on screen:");
        for (String text : TestDevice.visibleTexts(screen)) System.out.println("  " + text);
        // The bitmap takes the decor view's current laid-out size, so a view not yet laid out
        // would give no usable picture.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/launch-home.png").getAbsoluteFile();
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen picture: " + file);
        // Runs any work still posted on the main looper before the run ends.
        shadowOf(activity.getMainLooper()).idle();
    }
}
