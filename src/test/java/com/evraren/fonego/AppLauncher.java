package com.evraren.fonego;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a phone would, under Robolectric (the README's start command runs it with
 * {@code mvn test -Dtest=AppLauncher}; its name keeps it out of the normal test run).
 * System properties:
 * <ul>
 * <li>{@code steps}: comma-separated, run in order: {@code ID} taps the view with that id name,
 * {@code ID=TEXT} types the text into it, {@code broadcast:ACTION[:KEY=VALUE...]} sends a broadcast
 * (VALUE true/false is a boolean extra, an integer an int, other text a String), {@code qr:TEXT}
 * hands the camera a frame with a QR code of TEXT, {@code wait:SECONDS} keeps the app running.</li>
 * <li>{@code seconds}: how long the main looper runs after the steps (default 3).</li>
 * <li>{@code shot}: the PNG to write of the last screen (default target/screen.png).</li>
 * </ul>
 * The phone's Wi-Fi address is 127.0.0.1, its camera a Robolectric shadow, and the permissions it
 * asks for are granted, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private List<String> shown;

    @Test
    public void launch() throws Exception {
        if (System.getProperty("fonego.lan.broadcast") == null) System.setProperty("fonego.lan.broadcast", "127.0.0.1");
        Host host = new Host().wifiOnLoopback().sampleData();
        System.out.println("[phone] storage: " + Environment.getExternalStorageDirectory());
        PackageInfo info = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), PackageManager.GET_PERMISSIONS);
        host.grant(info.requestedPermissions);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        host.start(AppStart.class);
        print(host, "start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(",")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (step.startsWith("wait:")) {
                runPrinting(host, (long) (Double.parseDouble(step.substring(5)) * 1000));
            } else if (step.startsWith("broadcast:")) {
                String[] parts = step.substring(10).split(":");
                Intent intent = new Intent(parts[0]);
                for (int i = 1; i < parts.length; i++) {
                    String[] kv = parts[i].split("=", 2);
                    if (kv[1].equals("true") || kv[1].equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                    else if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                    else intent.putExtra(kv[0], kv[1]);
                }
                host.broadcast(intent);
            } else if (step.startsWith("qr:")) {
                host.showCamera(step.substring(3));
            } else if (step.contains("=")) {
                String[] kv = step.split("=", 2);
                ((TextView) host.find(kv[0])).setText(kv[1]);
                host.pump();
            } else {
                host.tap(step);
            }
            print(host, step);
        }
        runPrinting(host, (long) (Double.parseDouble(System.getProperty("seconds", "3")) * 1000));
        File shot = new File(System.getProperty("shot", "target/screen.png"));
        host.screenshot(shot);
        System.out.println("[screen] PNG written to " + shot.getAbsolutePath());
        if (!host.systemScreens.isEmpty()) System.out.println("[screen] system screens asked for: " + host.systemScreens);
        List<CharSequence> notes = new ArrayList<>();
        for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) notes.add(n.extras.getCharSequence(Notification.EXTRA_TEXT, n.getChannelId()));
        System.out.println("[screen] notifications posted: " + notes);
    }

    private void runPrinting(Host host, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            host.run(250);
            if (!host.texts().equals(shown)) print(host, "changed");
        }
    }

    private void print(Host host, String after) {
        shown = host.texts();
        Activity top = host.top();
        System.out.println("[screen] after " + after + ": " + (top == null ? "(none)" : top.getClass().getSimpleName()) + " " + shown);
    }

}
