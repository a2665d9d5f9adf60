package com.norsalin.edmotrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, not a test: with the survey-server stand-in running, it launches the
 * manifest's launcher activity under Robolectric and prints what a user sees on each screen that
 * stays open (its texts), saving a PNG of each in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Rule
    public AppHost.Stub stub = new AppHost.Stub();

    @Test
    public void start() throws Exception {
        Application app = AppHost.newApp();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Setting up one activity may queue another start, which the next iteration opens; the
        // loop ends when no start is queued.
        for (Intent next = launch; next != null; next = shadowOf(app).getNextStartedActivity()) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            // A screen that finishes during setup is never shown to a user, so it is neither drawn
            // nor printed.
            if (!activity.isFinishing()) {
                show(activity);
            }
        }
    }

    private static void show(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        File png = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        // The decor view is sized by the w360dp-h640dp qualifiers; NATIVE graphics mode is what
        // makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")");
        printTexts(decor);
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        TextView text = view instanceof TextView ? (TextView) view : null;
        // A TextView prints its text, or its hint when the text is empty (as in an unfilled
        // EditText); any other view prints its content description.
        CharSequence shown = text == null ? view.getContentDescription() : text.length() > 0 ? text.getText() : text.getHint();
        if (shown != null && shown.length() > 0) {
            System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
