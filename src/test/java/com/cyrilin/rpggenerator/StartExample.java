/*
 * Launches the activity under Robolectric with native graphics at a fixed phone-sized
 * configuration. It prints each page button's label, row by row, and whether the detail pane
 * exists. It then draws the whole window into a bitmap and writes it out as a PNG. An optional
 * qualifiers system property adds to the configured qualifiers, so the same run can show other
 * screen classes.
 */
package com.cyrilin.rpggenerator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host does, prints the pages of the start screen and saves the screen to
 * target/start.png. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        // -Dqualifiers=sw600dp starts it as a tablet.
        if (System.getProperty("qualifiers") != null) {
            // The leading plus adds to the qualifiers from @Config instead of replacing them.
            RuntimeEnvironment.setQualifiers("+" + System.getProperty("qualifiers"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling once runs the work posted during setup before the table is read and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        TableLayout table = activity.findViewById(R.id.mainTable);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                System.out.println("Page: " + ((TextView) row.getChildAt(c)).getText());
            }
        }
        // Prints true only when the layout in use contains the detail pane container.
        System.out.println("Detail pane: " + (activity.findViewById(R.id.item_detail_nav_container) != null));
        View screen = activity.getWindow().getDecorView();
        // setup has already laid out the decor view, so its width and height are the configured
        // screen in pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // try-with-resources closes the stream even if compress throws. The target directory must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }
}
