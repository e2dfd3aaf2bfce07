package com.pelretec.panda;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the live picture of one of the device's cameras (android.hardware.Camera). The view is as
 * wide as its parent and as tall as the upright preview needs, so its top square is what the
 * photo booth keeps.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Activity mActivity;
    private Camera mCamera;
    private int mCameraId = 0;

    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(Activity activity) {
        mActivity = activity;
        getHolder().addCallback(this);
    }

    public Camera getCamera() {
        return mCamera;
    }

    public int getCurrentCameraId() {
        return mCameraId;
    }

    /**
     * Opens the current camera and starts its preview; a camera that can't be opened (in use, not
     * allowed) leaves getCamera() null.
     */
    public void startCamera() {
        if (mCamera != null)
            return;
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.e("CameraPreview", "camera " + mCameraId + " can't be opened", e);
            return;
        }
        mCamera.setDisplayOrientation(getCameraDisplayOrientation());
        startPreview();
    }

    public void stopCamera() {
        if (mCamera == null)
            return;
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /**
     * Changes to the next camera (back to front and back again).
     */
    public void swapCamera() {
        if (Camera.getNumberOfCameras() < 2)
            return;
        stopCamera();
        mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
        reloadPreviewLayout();
        startCamera();
    }

    /**
     * Sizes the view again, e.g. for another camera's preview size.
     */
    public void reloadPreviewLayout() {
        requestLayout();
    }

    /**
     * The clockwise turn that shows the camera's picture upright on the current display, mirrored
     * for a front camera as its preview is.
     */
    public int getCameraDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = 0;
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            // the surface is not there yet: surfaceCreated hands it on
            Log.d("CameraPreview", "no surface yet", e);
        }
        mCamera.startPreview();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mCamera != null) {
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            boolean upright = getCameraDisplayOrientation() % 180 != 0;
            height = width * (upright ? size.width : size.height) / (upright ? size.height : size.width);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
