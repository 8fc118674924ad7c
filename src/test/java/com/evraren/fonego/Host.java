package com.evraren.fonego;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobie.lib_tool.config.ConnectConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the parts of Android that Robolectric leaves to the test: it starts the activities and
 * services that the app asks for, finishes them, hands results back, and gives the phone a Wi-Fi link
 * on loopback. The launcher and the tests drive the app through it, as the system would.
 */
public class Host {
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Entry> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int[] savedPorts;
    /** The phone's shared storage volume, which Robolectric leaves out (Environment.isExternalStorageManager reads it). */
    { ShadowEnvironment.addExternalDir("sdcard"); }
    /** Intents for screens outside the app (settings pages), in the order they were asked for. */
    public final List<Intent> systemScreens = new ArrayList<>();

    /** A connected Wi-Fi network whose address is 127.0.0.1, so everything the app sends stays on this machine. */
    public Host wifiOnLoopback() throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return this;
    }

    public Host grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        return this;
    }

    /** The device's own data that the desktop's commands read: two contacts, and MMS part 1 (its bytes: "part 1"). */
    public Host sampleData() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://mms/part/1"),
                () -> new ByteArrayInputStream("part 1".getBytes(StandardCharsets.UTF_8)));
        return this;
    }

    /** The contacts provider of sampleData. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            c.addRow(new Object[]{"Ann", "555-0101"});
            c.addRow(new Object[]{"Bob", "555-0102"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    public <T extends Activity> T start(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls, new Intent(app, cls)).setup();
        stack.push(new Entry(c, -1));
        pump();
        return c.get();
    }

    /** The app's ports for this test (command, scan, presence, transfer); close() puts the old ones back. */
    public Host ports(int ws, int scan, int fone, int socket) {
        if (savedPorts == null) savedPorts = new int[]{ConnectConfig.WS_PORT, ConnectConfig.WS_SCAN_PORT, ConnectConfig.FONE_PORT, ConnectConfig.SOCKET_PORT};
        ConnectConfig.WS_PORT = ws;
        ConnectConfig.WS_SCAN_PORT = scan;
        ConnectConfig.FONE_PORT = fone;
        ConnectConfig.SOCKET_PORT = socket;
        return this;
    }

    /** Closes every screen, top first, then every service, as leaving the app does. */
    public void close() {
        while (!stack.isEmpty()) {
            Entry e = stack.pop();
            if (!e.controller.get().isDestroyed()) e.controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        ShadowLooper.idleMainLooper();
        if (savedPorts != null) ports(savedPorts[0], savedPorts[1], savedPorts[2], savedPorts[3]);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Carries out what the app asked of the system since the last call, then runs the main looper. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void pump() {
        for (int round = 0; round < 10; round++) {
            boolean changed = false;
            ShadowLooper.idleMainLooper();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                String name = service.getComponent().getClassName();
                ServiceController<? extends Service> c = services.get(name);
                if (c == null) {
                    c = Robolectric.buildService((Class) load(name), service).create();
                    services.put(name, c);
                }
                c.withIntent(service).startCommand(0, 1);
                changed = true;
            }
            while ((service = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> c = services.remove(service.getComponent().getClassName());
                if (c != null) c.destroy();
                changed = true;
            }
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) started.add(0, next);
            shadowOf(app).clearNextStartedActivities();
            for (ShadowActivity.IntentForResult s : started) {
                if (s.intent.getComponent() == null || !s.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    systemScreens.add(s.intent);
                    continue;
                }
                if (!stack.isEmpty()) stack.peek().controller.pause().stop();
                ActivityController<? extends Activity> c =
                        Robolectric.buildActivity((Class) load(s.intent.getComponent().getClassName()), s.intent).setup();
                stack.push(new Entry(c, s.requestCode));
                changed = true;
            }
            for (Entry e : new ArrayList<>(stack)) {
                if (!e.controller.get().isFinishing()) continue;
                boolean wasTop = e == stack.peek();
                stack.remove(e);
                Activity gone = e.controller.get();
                e.controller.pause().stop().destroy();
                Activity caller = top();
                if (caller != null && e.requestCode >= 0) {
                    shadowOf(caller).callOnActivityResult(e.requestCode, shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
                }
                if (caller != null && wasTop && !caller.isFinishing()) stack.peek().controller.restart().resume();
                changed = true;
            }
            if (!changed) return;
        }
    }

    private Class<?> load(String name) {
        try {
            return Class.forName(name, true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user leaves the top screen for a while and comes back to it. */
    public void leaveAndReturn() {
        stack.peek().controller.pause().stop().restart().resume();
        pump();
    }

    /** Runs the app for this long in real time, with Robolectric's clock following. */
    public void run(long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            pump();
        }
    }

    /** Runs until the condition holds or the time is up; true when it holds. */
    public boolean until(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            if (condition.getAsBoolean()) return true;
            run(20);
        }
        return condition.getAsBoolean();
    }

    /** A camera frame (NV21, width x height) that shows a QR code of this text, as a phone's camera would hand it on. */
    public static byte[] qrFrame(String text, int width, int height) throws Exception {
        int side = Math.min(width, height);
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (m.get(x, y)) frame[y * width + x + (width - side) / 2] = 0;
            }
        }
        return frame;
    }

    /** Hands the top screen's camera a frame showing a QR code of this text (a blank frame for null), as the device would. */
    public void showCamera(String text) throws Exception {
        android.hardware.Camera camera = null;
        for (java.lang.reflect.Field f : top().getClass().getDeclaredFields()) {
            if (f.getType() == android.hardware.Camera.class) {
                f.setAccessible(true);
                camera = (android.hardware.Camera) f.get(top());
            }
        }
        if (camera == null) throw new IllegalStateException(top().getClass().getSimpleName() + " holds no camera");
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(text == null ? new byte[size.width * size.height * 3 / 2] : qrFrame(text, size.width, size.height));
        pump();
    }

    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        pump();
    }

    public Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : c.get();
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (top() != null) roots.add(top().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        }
        return roots;
    }

    /** The shown view with this id name, looked for in the open dialogs first, then in the top screen. */
    public View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), id);
            if (v != null) return v;
        }
        return null;
    }

    private static View find(View v, int id) {
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view as a finger would: a text whose link part is clickable gets its link tapped. */
    public void tap(String idName) {
        View v = find(idName);
        if (v == null) throw new AssertionError("no view shown with id " + idName + "; screen: " + texts());
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) v).getText();
            ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
            if (links.length > 0) {
                links[0].onClick(v);
                pump();
                return;
            }
        }
        // A finger on a view that takes no click lands on the first parent that does (a list row)
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        pump();
    }

    /** The texts that the screen and its open dialogs show, in order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws the top screen, and each open dialog over it, into a PNG file. */
    public void screenshot(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots()) {
            canvas.save();
            canvas.translate((decor.getWidth() - root.getWidth()) / 2f, root == decor ? 0 : (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
