/*
 * Scans QR codes from the rear camera preview and returns the first decoded text to the caller.
 * The camera is opened in onResume and released in onPause, while the surface callbacks track
 * whether the preview surface exists. Preview starts from whichever of the two arrives second,
 * since frames need both the camera and the surface. Each preview frame is decoded in the
 * callback; a hit releases the camera, plays the notification sound if asked, sets the result and
 * finishes.
 */
package com.mobie.lib_qr;

import android.content.Intent;
import android.hardware.Camera;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.mobie.lib_qr.iface.OnScancodeListener;
import com.mobie.lib_tool.R;

import java.io.IOException;

/**
 * 扫码页面: camera preview frames (NV21) are decoded with zxing; the first code found goes back to
 * the caller as extra "code" with RESULT_OK.
 */
public class ScanCodeActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback, OnScancodeListener {

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by the surface callbacks; it lets openCamera start the preview at once when the surface
     * already exists.
     */
    private boolean isSurfaceReady = false;
    private boolean isPlayAudio = false;
    // The multi reader tries every triple of finder-pattern candidates: the plain QRCodeReader picks one
    // triple and misses codes whose data area holds a look-alike finder pattern, on every frame.
    private final QRCodeMultiReader reader = new QRCodeMultiReader();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code);
        // Whether to play the default notification sound after a successful scan; false unless the
        // caller asked for it.
        isPlayAudio = getIntent().getBooleanExtra(ScanCodeConfig.KEY_PLAY_AUDIO, false);
        SurfaceView svPreview = findViewById(R.id.sv_preview);
        surfaceHolder = svPreview.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    /**
     * Frames arrive through the preview callback; the preview display is attached once the
     * surface exists.
     */
    private void openCamera() {
        // Guards against a second open while this activity still holds the camera.
        if (camera != null)
            return;
        camera = Camera.open();
        if (camera == null) {// 没有后置摄像头
            finish();
            return;
        }
        // Registered before the preview starts, so this object receives every frame until
        // releaseCamera clears it.
        camera.setPreviewCallback(this);
        if (isSurfaceReady)
            startPreview();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopPreview, so no frame reaches onPreviewFrame for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        isSurfaceReady = true;
        if (camera != null)
            startPreview();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        isSurfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // NV21: the first width*height bytes are the luminance plane
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop covers the whole frame; e.g. 1280x720 reads the first 921600 bytes, and the
        // chroma bytes after them are ignored. The false flag means no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // Only the first of the codes found is used; when the frame holds none, decodeMultiple
            // throws NotFoundException, which is a ReaderException.
            Result result = reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)))[0];
            onBackCode(result.getText());
        } catch (ReaderException e) {
            // 此帧没有二维码，继续扫描
        } finally {
            // Clears the reader's state between frames, on success and failure alike.
            reader.reset();
        }
    }

    @Override
    public void onBackCode(@Nullable String code) {
        // Released first, so no further frame calls back into this method after a hit.
        releaseCamera();
        if (isPlayAudio) {
            Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null)
                ringtone.play();
        }
        Intent intent = new Intent();
        intent.putExtra("code", code);
        setResult(RESULT_OK, intent);
        finish();
    }
}
