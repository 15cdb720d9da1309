/*
 * Reaches the app's first screen the way a user would. The StandIn host is entered and applied on
 * ChangeHostActivity, then SplashScreenActivity is set up. Its decor view is drawn into a bitmap
 * and written as a PNG. The StandIn is stopped in finally even if drawing or writing fails.
 */
package com.talranex.mobile.hosts.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.talranex.mobile.hosts.android.activities.ChangeHostActivity;
import com.talranex.mobile.hosts.android.activities.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/**
 * The start command (README): runs the server stand-in with stubs/seed.json, sets its host on the
 * change-host screen, launches the launcher (SplashScreenActivity) and saves what it shows to
 * target/start-screen.png. Not named *Test, so the normal test run leaves it out:
 * mvn -q test -Dtest=StartAppShot
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppShot {

    @Test
    public void start() throws Exception {
        StandIn standIn = StandIn.start(0, new File("stubs/seed.json"));
        try {
            // Checks the custom option, enters the StandIn host and clicks change, so
            // SplashScreenActivity starts against that server.
            ChangeHostActivity changeHost = Robolectric.buildActivity(ChangeHostActivity.class).setup().get();
            ((RadioButton) changeHost.findViewById(R.id.ch_custom)).setChecked(true);
            ((EditText) changeHost.findViewById(R.id.ch_custom_input)).setText(standIn.host());
            changeHost.findViewById(R.id.ch_change).performClick();

            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            View root = splash.getWindow().getDecorView();
            // Measuring and laying out at exactly 480 by 800 px makes the view tree match the
            // bitmap below, so the whole screen fills the image.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            // GraphicsMode NATIVE makes this draw real pixels rather than an empty bitmap.
            root.draw(new Canvas(bitmap));
            File shot = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(shot)) {
                // Quality 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Stand-in at " + standIn.host() + " (seed host " + StandInTesting.EMAIL + " / "
                    + StandInTesting.PASSWORD + "); screenshot: " + shot.getAbsolutePath());
        } finally {
            standIn.stop();
        }
    }
}
