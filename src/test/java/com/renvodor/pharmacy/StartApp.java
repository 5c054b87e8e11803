/*
 * Runs the app's start path rather than checking it. LauncherActivity is built from a launcher
 * intent, and the intent it starts within 1.5 seconds is handed to MainActivity, which is made
 * visible and idled for six seconds. The view tree's visible texts are then printed and the decor
 * view is drawn into a PNG under target. Native graphics mode and the w411dp-h891dp qualifier give
 * real pixels at a fixed phone size.
 */
package com.renvodor.pharmacy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.pharmacy.LauncherActivity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn test -Pstart): starts the app from its launcher intent under
 * Robolectric, follows it to MainActivity, prints the texts on screen and writes a screenshot to
 * target/start-screenshot.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.awaitServer();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        TestSupport.idleFor(1500);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(MainActivity.class, next).setup().visible();
        Activity main = controller.get();
        TestSupport.idleFor(6000);

        View screen = main.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("Screen: " + main.getClass().getName() + "\n" + texts);

        // createBitmap needs a width and height above zero, which depends on the screen having
        // been laid out by visible().
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // A relative path, resolved against the working directory, so the target folder must
        // already exist.
        File file = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
