/*
 * Launches one activity under Robolectric, lets its main looper run for about two seconds and
 * draws its decor view into a PNG file. The start.action property is tried first and resolved
 * through the package manager. Otherwise start.activity is used, and failing both, the home screen
 * class. Native graphics mode and the fixed 360x640 dp xhdpi qualifiers make the drawing produce
 * real pixels at a set screen size.
 */
package com.brilaro.PhotoMemes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brilaro.PhotoMemes.gui.PhotoCalendarMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start driver: runs the app in Robolectric from its launcher (or from the activity class or
 * intent action given with -Dstart.activity / -Dstart.action), through the Application the
 * manifest names, lets it settle and saves its screen as target/start-<name>.png. It is not part
 * of the test suite; the README shows how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String action = System.getProperty("start.action");
        String activityName = System.getProperty("start.activity");
        Intent intent;
        Class<? extends Activity> activityClass = PhotoCalendarMain.class;
        // An action takes precedence over an activity name, and an empty property counts as unset.
        if (action != null && action.length() > 0) {
            intent = new Intent(action);
            // Limiting the intent to the app's own package means resolution only picks the app's
            // activities. resolveActivity's result is used directly, so an action no activity
            // handles stops the run here with an exception.
            intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            String resolved = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0).activityInfo.name;
            // asSubclass throws a ClassCastException when the named class is not an Activity.
            activityClass = Class.forName(resolved).asSubclass(Activity.class);
        } else {
            if (activityName != null && activityName.length() > 0) {
                activityClass = Class.forName(activityName).asSubclass(Activity.class);
            }
            intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
        }
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Twenty rounds of idling and a 100 ms sleep, about two seconds, let work finished on
        // other threads post back and run.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // Runs whatever arrived during the last sleep.
        ShadowLooper.shadowMainLooper().idle();

        View root = activity.getWindow().getDecorView();
        // If layout left the window without a size, the drawing uses 480x800 pixels so that
        // createBitmap gets positive dimensions.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, for example
        // target/start-PhotoCalendarMain.png. The target directory must already exist, or the
        // stream below fails to open.
        File out = new File("target", "start-" + activityClass.getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen of " + activityClass.getName() + " saved as " + out.getAbsolutePath());
    }
}
