/*
 * Robolectric tests of the storage-clean flow, run over files written into the emulated shared
 * storage before each test. scanned opens CleanActivity for one clean_type and waits until the
 * clean button is enabled. titles flattens the visible list into header titles and item markers,
 * so group order and expansion can be compared as one string. The tests check the selected-size
 * label, the groups each mode lists, and that cleaning deletes exactly the checked files.
 */
package com.beltenix.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.beltenix.clean.bean.BaseInfo;
import com.beltenix.clean.bean.SecondData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;

/** Clean scans the storage by its mode, keeps the selection and deletes the checked files. */
@RunWith(RobolectricTestRunner.class)
public class CleanFlowTest {
    private File cache;
    private File apk;
    private File big;
    private File log;

    @Before
    public void storage() throws Exception {
        TestUtil.setDevice(4000, 3000);
        File root = Environment.getExternalStorageDirectory();
        // The package under Android/data is not installed, so scanAppCache lists this 2 KB cache
        // as a checked leftover. Its .tmp name does not make it an other file, because scanFiles
        // skips Android/ at the storage root.
        cache = write(new File(root, "Android/data/com.gone.app/cache/c.tmp"), 2048);
        apk = write(new File(root, "Download/game.apk"), 3072);
        // A 1 KB .log file under 10 MB counts as an other file, and other files start checked.
        log = write(new File(root, "Download/run.log"), 1024);
        big = new File(root, "Movies/film.mp4");
        big.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 20 << 20 is 20,971,520 bytes, which is at least BIG_FILE_SIZE, so the mp4 is a big
            // file and starts unchecked; setLength sizes the file without writing its bytes.
            file.setLength(20L << 20);
        }
    }

    /**
     * Creates the parent directories and fills the file with size bytes, all zero.
     */
    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private CleanActivity scanned(int cleanType) throws InterruptedException {
        CleanActivity activity = Robolectric.buildActivity(CleanActivity.class,
                new Intent().putExtra("clean_type", cleanType)).setup().get();
        TestUtil.waitMain(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The tests take an enabled clean button as the sign that the scan has finished.
            return activity.findViewById(R.id.tv_clean).isEnabled();
        });
        return activity;
    }

    private static String titles(CleanActivity activity) {
        StringBuilder titles = new StringBuilder();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            BaseInfo item = activity.getItemAt(i);
            // Headers (SecondData) print as their bracketed title and other rows as item, so a
            // collapsed group shows no item after its header.
            titles.append(item instanceof SecondData ? "[" + ((SecondData) item).getTitle() + "]" : "item").append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void spaceCleanDeletesTheCheckedFilesAndShowsTheSizeFreed() throws Exception {
        CleanActivity activity = scanned(0);
        // App cache and apk start checked, the big file does not: 2 KB + 3 KB.
        assertEquals(activity.getString(R.string.chosen_size, "5 KB"),
                ((TextView) activity.findViewById(R.id.tv_selected)).getText().toString());
        assertEquals("[应用缓存] [安装包] item [大文件]", titles(activity));

        activity.findViewById(R.id.tv_clean).performClick();
        TestUtil.waitMain(() -> activity.isFinishing());
        Intent cleanup = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, cleanup.getIntExtra("clean_type", -1));

        CleanupActivity cleaning = Robolectric.buildActivity(CleanupActivity.class, cleanup).setup().get();
        TestUtil.waitMain(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return cleaning.isFinishing();
        });
        assertFalse(cache.exists());
        assertFalse(apk.exists());
        // The big file was never checked, so it survives the clean.
        assertTrue(big.exists());
        Intent result = shadowOf(cleaning).getNextStartedActivity();
        // 5120 is the 2048-byte cache plus the 3072-byte apk, which formatSize shows as 5 KB.
        assertEquals(5120L, result.getLongExtra("size", 0));
        CleanResultActivity shown = Robolectric.buildActivity(CleanResultActivity.class, result).setup().get();
        assertEquals(shown.getString(R.string.result_cleaned, "5 KB"),
                ((TextView) shown.findViewById(R.id.tv_result)).getText().toString());
    }

    @Test
    public void eachModeScansItsOwnGroups() throws Exception {
        // Each call builds a fresh activity over the same files. Mode 1 lists no big-file or other
        // group, and mode 0 (tested above) lists no other group.
        assertEquals("[应用缓存] [安装包] item", titles(scanned(1)));
        assertEquals("[安装包] item [大文件] [其他文件]", titles(scanned(2)));
    }

    @Test
    public void selectionKeepsCountersSizesAndCollapsedPositions() throws Exception {
        CleanActivity activity = scanned(2);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TextView selected = activity.findViewById(R.id.tv_selected);
        // apk 3 KB + log 1 KB start checked; the collapsed big-file and other groups hide their rows.
        assertEquals(activity.getString(R.string.chosen_size, "4 KB"), selected.getText().toString());

        // Unchecking the apk row takes 3 KB off; its header's select-all then checks the group again.
        TestUtil.row(list, 1).findViewById(R.id.iv_choose).performClick();
        assertEquals(activity.getString(R.string.chosen_size, "1 KB"), selected.getText().toString());
        TestUtil.row(list, 0).findViewById(R.id.iv_choose).performClick();
        assertEquals(activity.getString(R.string.chosen_size, "4 KB"), selected.getText().toString());

        // Expanding the big-file header shows its row; the file row's dialog selects it.
        TestUtil.row(list, 2).performClick();
        assertEquals("[安装包] item [大文件] item [其他文件]", titles(activity));
        // getFlatPosition is expected to give the position of a row's group header: apk row 1 maps
        // to 0, big-file row 3 maps to 2, and header row 4 maps to itself.
        assertEquals(0, activity.getFlatPosition(1));
        assertEquals(2, activity.getFlatPosition(3));
        assertEquals(4, activity.getFlatPosition(4));
        TestUtil.row(list, 3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 4 KB plus 20 MB is 20,975,616 bytes, about 20.004 MB, which the 0.## pattern rounds to
        // 20 MB.
        assertEquals(activity.getString(R.string.chosen_size, "20 MB"), selected.getText().toString());
    }
}
