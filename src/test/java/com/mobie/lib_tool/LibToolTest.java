/*
 * Tests lib_tool helpers under Robolectric: file type checks and sizes, JSON parsing, permission
 * checks, HintDialog, BaseFragment's EventBus registration and logcat saving. Each test instance
 * builds its own AppCompatActivity. Tests that change static state, such as AppConfig.isDebug,
 * restore it in finally.
 */
package com.mobie.lib_tool;

import static org.junit.Assert.*;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.mobie.lib_tool.base.BaseFragment;
import com.mobie.lib_tool.config.AppConfig;
import com.mobie.lib_tool.util.*;
import com.mobie.lib_tool.widget.HintDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LibToolTest {
    /**
     * setup() drives the activity through create, start and resume, so dialogs and fragments can
     * attach to it.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void fileTypesGoByTheLastExtensionInAnyCaseAndSizesStepBy1024() {
        // Case is ignored: "7Z" counts as zip, while "tar" does not.
        assertTrue(FileResUtil.isZipFile("a/B.7Z") && !FileResUtil.isZipFile("b.tar"));
        // Only the last extension counts, so "a.png.txt" is not a jpg.
        assertTrue(FileResUtil.isJpgFile("/sd/Photo.JPG", false) && !FileResUtil.isNormalJpgFile("a.png.txt"));
        assertTrue(FileResUtil.isNormalMp3File("x.Flac") && !FileResUtil.isNormalMp3File("x.mp4"));
        assertTrue(FileResUtil.isNormalMp4File("x.mkv") && FileResUtil.isDocFile("a.PDF") && FileResUtil.isDocFile("a.zip"));
        // The MD5 of "abc" as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileResUtil.getMd5("abc"));
        // Sizes divide by 1024 per step. 1536 / 1024 gives 1.5KB, 1_572_864 / 1024² gives 1.5MB,
        // and 3L << 30 is exactly 3GB. 1023 stays in bytes, and -1 prints as 0B.
        assertEquals("0B 1023B 1.5KB 1.5MB 3GB", FileResUtil.getFileSize(-1) + " " + FileResUtil.getFileSize(1023) + " "
                + FileResUtil.getFileSize(1536) + " " + FileResUtil.getFileSize(1_572_864) + " " + FileResUtil.getFileSize(3L << 30));
    }

    @Test
    public void onlyJsonObjectsPassAndMapValuesKeepTheirJsonTypes() {
        assertTrue(JsonUtil.isGoodJson("{\"a\":1}"));
        // Top-level arrays, empty text and malformed objects are all rejected.
        assertFalse(JsonUtil.isGoodJson("[1]") || JsonUtil.isGoodJson("") || JsonUtil.isGoodJson("{a"));
        Map<String, Object> map = JsonUtil.getMapForJson("{\"s\":\"x\",\"n\":2,\"o\":{},\"z\":null}");
        // Values keep their org.json types. The number stays Integer 2, the nested object stays a
        // JSONObject, and JSON null becomes JSONObject.NULL.
        assertEquals(Arrays.asList("x", 2, true, JSONObject.NULL),
                Arrays.asList(map.get("s"), map.get("n"), map.get("o") instanceof JSONObject, map.get("z")));
        assertNull(JsonUtil.getMapForJson("[1]"));
    }

    @Test
    public void permissionsPassOnlyAllGrantedAndEachIsFirstRequestedWithoutAsking() {
        // Robolectric's package manager grants the app what its manifest asks for, and RECORD_AUDIO it does not ask for.
        assertTrue(PermissionUtil.checkPermissions(activity, new String[]{Manifest.permission.CAMERA}));
        assertFalse(PermissionUtil.checkPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}));
        // The first query for a permission returns true and the next for the same one false, while
        // READ_SMS still returns true.
        assertTrue(PermissionUtil.isCanRequestSystemPermission(activity, Manifest.permission.CAMERA));
        assertFalse(PermissionUtil.isCanRequestSystemPermission(activity, Manifest.permission.CAMERA));
        assertTrue(PermissionUtil.isCanRequestSystemPermission(activity, Manifest.permission.READ_SMS));
    }

    @Test
    public void hintDialogShowsItsTextsFallsBackOnButtonTextsAndEitherButtonDismisses() {
        List<String> clicks = new ArrayList<>();
        HintDialog dialog = new HintDialog(activity);
        dialog.setOnClickActionListener(new HintDialog.OnClickActionListener() {
            public void ClickLeftButton() { clicks.add("left"); }
            public void ClickRightButton() { clicks.add("right"); }
        });
        dialog.setTitle("Title");
        dialog.setMessage("Message");
        // Hides the left button (INVISIBLE), yet performClick on it below still fires and
        // dismisses.
        dialog.setDisLeftButton(true);
        dialog.show();
        TextView left = dialog.findViewById(R.id.tv_left), right = dialog.findViewById(R.id.tv_right);
        // With no button texts set, the buttons fall back to "Cancel" and "OK".
        assertEquals("Title Message Cancel OK", ((TextView) dialog.findViewById(R.id.tv_title)).getText() + " "
                + ((TextView) dialog.findViewById(R.id.tv_message)).getText() + " " + left.getText() + " " + right.getText());
        assertEquals(View.INVISIBLE, left.getVisibility());
        right.performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        left.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("right", "left"), clicks);
    }

    @Test
    public void fragmentUsingTheBusLeavesItWhileHidden() {
        Subscriber fragment = new Subscriber();
        FragmentManager fm = activity.getSupportFragmentManager();
        // commitNow runs the fragment lifecycle synchronously, so registration can be checked
        // right after.
        fm.beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(EventBus.getDefault().isRegistered(fragment));
        fm.beginTransaction().hide(fragment).commitNow();
        assertFalse(EventBus.getDefault().isRegistered(fragment));
        fm.beginTransaction().show(fragment).commitNow();
        assertTrue(EventBus.getDefault().isRegistered(fragment));
        fm.beginTransaction().remove(fragment).commitNow();
    }

    @Test
    public void logcatGoesToAFileOnlyInDebug() throws Exception {
        // The folder that saveLogToFile writes into under external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "BDT-Logcat");
        boolean debug = AppConfig.isDebug;
        try {
            AppConfig.isDebug = false;
            LogcatUtil.saveLogToFile();
            // Gives any background work time to run before asserting that nothing was created.
            Thread.sleep(500);
            assertFalse(dir.exists());
            AppConfig.isDebug = true;
            LogcatUtil.saveLogToFile();
            File log = new File(dir, "none");
            // Polls up to 50 × 100 ms for the first file in the folder to hold bytes.
            for (int n = 0; n < 50 && log.length() == 0; n++, Thread.sleep(100)) if (dir.list() != null && dir.list().length > 0) log = dir.listFiles()[0];
            assertTrue(log.length() > 0);
        } finally {
            AppConfig.isDebug = debug;
        }
    }

    public static class Subscriber extends BaseFragment {
        protected boolean isUseEventBus() { return true; }
        protected int getContentView() { return R.layout.view_dialog_hint; }
        protected void bindView(View view) { }
        protected void create() { }
        @Subscribe public void onEvent(String event) { }
    }
}
