/*
 * Launches MainActivity as the launcher would and waits for the user's gold to arrive from a local
 * GoldServer. It then checks the function grid and content, and dumps the visible text and a PNG
 * of the whole screen. Native graphics mode makes Robolectric draw real pixels, so the saved
 * bitmap holds the rendered layout.
 */
package com.beltenix.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import goldserver.GoldServer;

/** The README's start command: MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest {
    private GoldServer server;

    @Before
    public void startServer() throws Exception {
        server = GoldServer.start(8321);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startShowsFunctionGridAndTaskTab() throws Exception {
        // Denying listener access puts the notify tile in a known, undone state for the dump.
        TestUtil.setListenerAccess(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView gold = activity.findViewById(R.id.tv_gold_count);
        // The gold text starts at "0", so any other value means the user data has been applied.
        TestUtil.waitMain(() -> !gold.getText().toString().equals("0"));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_fun_boost).getVisibility());
        assertTrue(activity.findViewById(R.id.tv_boost_des).isSelected());
        assertEquals(activity.getString(R.string.main_fun_boost_des_selected),
                ((TextView) activity.findViewById(R.id.tv_boost_des)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
        assertEquals(String.valueOf(server.user(TestUtil.userId()).gold), gold.getText().toString());

        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen:");
        print(root, "  ");
        // Width is fixed at 1080 pixels and height is unspecified, so the root measures to its
        // full content height instead of one screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // The bitmap matches the measured size, so nothing is cropped. ARGB_8888 keeps four bytes
        // per pixel for a lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the test run's working directory. The target
        // directory must already exist, or FileOutputStream throws FileNotFoundException.
        File shot = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and prints each visible TextView that has text, marking selected
     * ones. A view that is not visible skips its whole subtree, and the indent is passed on
     * unchanged, so the listing is flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' ')
                    + (view.isSelected() ? "  [selected]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
