/*
 * Launches the screen named by the screen system property through ScreenRunner. It prints the
 * action bar title, the title of each list row and each visible control that has an app resource
 * id, then draws the window's decor view into a bitmap and writes it as a PNG. Native graphics
 * mode makes that drawing render real pixels.
 */
package com.Torvevio.Tamer.Hossni;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockListActivity;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not part of the test suite:
 * {@code mvn -B -q test -Dtest=StartApp -Dscreen=Audio68050}. Starts the named launcher screen,
 * prints its title, rows and visible controls, and saves a screenshot to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // A missing property reads as an empty string, and any value that does not start with
        // Audio falls back to Audio68050.
        String screen = System.getProperty("screen", "");
        if (!screen.startsWith("Audio")) {
            screen = "Audio68050";
        }
        // The screen class is looked up by name in this test's own package, and the cast requires
        // it to be a SherlockListActivity.
        SherlockListActivity activity = (SherlockListActivity) new ScreenRunner()
                .launch(Class.forName(getClass().getPackage().getName() + "." + screen)
                        .asSubclass(Activity.class)).get();
        System.out.println("Screen: " + screen);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListAdapter rows = activity.getListAdapter();
        // A screen with no adapter prints no rows; each row item is cast to AudioItem.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + ((AudioItem) rows.getItem(i)).getTitle());
        }
        View root = activity.getWindow().getDecorView();
        printControls(root);
        // The bitmap takes the decor view's laid-out size from setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/" + screen + ".png");
    }

    private static void printControls(View view) {
        // Hidden views are skipped together with all their children, and list views are skipped
        // because their rows were printed above.
        if (!view.isShown() || view instanceof ListView) {
            return;
        }
        // Resource ids whose top byte is 0x7f belong to the app's own package, so framework ids
        // are not printed.
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            String name = view.getResources().getResourceEntryName(view.getId());
            System.out.println("Control: " + name + (view instanceof TextView
                    ? " \"" + ((TextView) view).getText() + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printControls(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
