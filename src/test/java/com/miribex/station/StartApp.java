/*
 * Runs the app untouched for a set time and records every screen it opens. start launches through
 * AppRunner and then advances the app in 500 ms slices; after each slice it handles every activity
 * opened since the last one, in opening order. show prints an activity's class and the texts of
 * its visible text views, which collectTexts gathers by walking the view tree depth first, and
 * draws the decor view into a PNG file.
 */
package com.miribex.station;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): starts the stand-in server, launches the manifest's launcher
 * activity under Robolectric and lets the app run as a user would see it without touching it;
 * each screen that opens is printed with the texts it shows and saved as a picture under
 * target/screens/. Run only on request (-Dtest=StartApp); the run lasts -Dstart.seconds
 * (default 8).
 */
@RunWith(StationTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRunner.startServer();
        AppRunner runner = new AppRunner();
        File dir = new File("target/screens");
        dir.mkdirs();
        runner.launch();
        // The run length in seconds comes from the start.seconds system property, 8 when unset;
        // with 8 the end lies 8000 ms ahead.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 8);
        int shown = 0;
        while (System.currentTimeMillis() < end) {
            runner.runFor(500);
            // shown counts activities already handled, so each is printed once across slices;
            // after the increment it numbers the file, as in 1-<class name>.png for the first.
            while (shown < runner.opened.size()) {
                Activity a = runner.opened.get(shown++);
                // An activity already destroyed within the slice is skipped and not drawn, though
                // it keeps its number.
                if (!a.isDestroyed()) {
                    show(a, new File(dir, shown + "-" + a.getClass().getSimpleName() + ".png"));
                }
            }
        }
    }

    private static void show(Activity activity, File picture) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("screen: " + activity.getClass().getName());
        for (String t : texts) {
            System.out.println("    " + t);
        }
        // Both sizes are at least 1 because Bitmap.createBitmap rejects a zero width or height,
        // which a view never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        // The whole decor view, status area included, is drawn into the bitmap and saved as PNG at
        // quality 100; PNG ignores the quality value.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    picture: " + picture.getPath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible is skipped with all its children, so hidden texts are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text are left out; a ViewGroup that is also a TextView would be
        // searched for children as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
