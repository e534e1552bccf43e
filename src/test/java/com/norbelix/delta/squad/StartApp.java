/*
 * Launch helper rather than an assertion test. It resolves the launcher activity from the package
 * manager and runs it with native graphics against the stub server. Once the captcha image has
 * arrived from that server, it renders the window into a PNG under target/ and prints which
 * activity and server were used.
 */
package com.norbelix.delta.squad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches the manifest's launcher activity under Robolectric against the
 * server replacement in stubs/, and saves the screen it shows as target/start.png. Not a test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // The class comes from the manifest's launch intent, so this follows whichever activity is
        // declared as launcher.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        // The captcha drawable arrives only after the first network reply is shown, so the capture
        // isn't of a half-loaded form.
        waitFor(() -> ((ImageView) a.findViewById(R.id.imgCaptcha)).getDrawable() != null);
        View root = a.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view and captures the whole window, status
        // area included.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, so a target directory must exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // Quality 100 is ignored for PNG, which is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png: " + cls.getSimpleName() + " against " + System.getProperty("squad.api"));
    }
}
