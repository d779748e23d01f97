/*
 * Launches MainActivity under Robolectric with native graphics, draws its window's decor view into
 * a bitmap and saves it as a PNG, then prints where the file went.
 */
package com.valnerex.www.mjaclock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valnerex.www.mjaclock.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: launches the manifest's launcher activity the way the host does and writes a
 * picture of its screen, with the replacement server of stubs/server answering its network calls. Left out of the default test run; run it with `mvn test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Started before setup, so any call the activity makes while it is created finds the
        // server answering.
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup posted to the main looper, so the view is laid out and sized before it
        // is drawn.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a width or height of 0 would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The launch.png system property picks the path, with target/launch.png as the default,
        // and the path is made absolute so the printed path is complete.
        File png = new File(System.getProperty("launch.png", "target/launch.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getName() + " written to " + png);
    }
}
