/*
 * Previews the back camera in a SurfaceView. The camera is opened in onResume, but the surface
 * arrives through SurfaceHolder callbacks in no fixed order. Whichever of the two comes second
 * starts the preview, and the camera and holder fields let each side check for the other. onPause
 * stops and releases the camera, so each resume opens it again.
 */
package com.ralvitor.flashlight;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;

/**
 * Shows the back camera's preview at the largest zoom the camera supports. The camera is opened
 * on resume and released on pause.
 */
public class MagnifierFragment extends Fragment implements SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceHolder holder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView preview = (SurfaceView) inflater.inflate(R.layout.fragment_magnifier, container, false);
        // Registers for surface callbacks; holder stays null until surfaceCreated fires.
        preview.getHolder().addCallback(this);
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            camera = Camera.open(backCameraId());
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                // A camera without zoom support keeps its default zoom.
                parameters.setZoom(parameters.getMaxZoom());
                camera.setParameters(parameters);
            }
            if (holder != null) {
                startPreview();
            }
        } catch (RuntimeException e) {
            // A failed open leaves camera null, so surfaceCreated and onPause skip it.
            camera = null;
            Toast.makeText(getContext(), R.string.camera_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Nulled so that a later surfaceCreated cannot use the released camera.
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Forgets the surface, so after the next resume the preview waits for surfaceCreated
        // instead of using a destroyed surface.
        holder = null;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Toast.makeText(getContext(), R.string.camera_error, Toast.LENGTH_SHORT).show();
        }
    }

    private static int backCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        // With no back-facing camera, id 0 is used, whichever way it faces.
        return 0;
    }
}
