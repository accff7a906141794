/*
 * Starts the backend, then launches LoginPageActivity under Robolectric with native graphics. It
 * draws the first screen into a bitmap and writes it to a PNG file, failing only if startup or the
 * file write throws.
 */
package com.evroro.dmsapollodh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as Android does (MyApplication, then the launcher LoginPageActivity) with the backend
 *  stand-in on a loopback port, and saves the first screen as target/start.png. Asserts nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startBackend();
        LoginPageActivity activity = Robolectric.buildActivity(LoginPageActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps the alpha channel.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        // The result of mkdirs is ignored; FileOutputStream throws if the directory is still
        // missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + activity.getClass().getSimpleName() + "; first screen saved to " + out.getAbsolutePath());
    }
}
