/*
 * Starts MainActivity under Robolectric with native graphics on a 360x640dp xhdpi screen, waits
 * for its bootstrap, and writes the rendered window to a PNG. The device id and the output path
 * come from system properties, with defaults.
 */
package com.ixvimex.popcorntrivia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Runs the app as the start does: MainActivity until its bootstrap is done, then a picture of the screen. Not a test (run by Launcher). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchActivity {

    @Test
    public void launch() throws Exception {
        Host.prepare(System.getProperty("launch.deviceId", "launcher-device"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A bootstrap that does not finish within 30 s is only reported; the picture is still
        // taken.
        if (!Host.idleUntil(() -> a.loaded, 30000)) System.err.println("bootstrap did not finish");
        Host.idle(1500);
        File out = new File(System.getProperty("launch.screenshot", "target/screenshots/MainActivity.png"));
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // getAbsoluteFile gives a bare file name a parent directory, so getParentFile does not
        // return null before mkdirs.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("MainActivity started; home screen picture: " + out.getAbsolutePath());
    }
}
