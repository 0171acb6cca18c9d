/*
 * Renders the launch screen to an image instead of asserting anything. It marks the device as
 * leanback, starts MainActivity from a leanback launcher intent, and runs the posted work. It then
 * draws the decor view into an ARGB bitmap and writes it as a PNG.
 */
package com.talnodex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start, not a test: Robolectric stands in for a 1920x1080 TV, whose launcher opens
 * MainActivity; what the window draws is written to target/screen.png.
 * Run with: mvn -q test -Dtest=TvStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class TvStart {
  @Test
  public void start() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    View window = activity.getWindow().getDecorView();
    // Uses the window's size after layout; a zero width or height would make createBitmap throw.
    Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    // A relative path, resolved against the working directory, so the target folder must already
    // exist.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      // PNG is lossless; the quality value has no effect on it.
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
