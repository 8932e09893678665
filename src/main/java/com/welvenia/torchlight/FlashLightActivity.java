/*
 * Runs a flashlight screen with two toggles that exclude each other: one for a steady torch and
 * one for an SOS strobe. Steady light goes through turnOnOffFlash, which uses CameraManager torch
 * mode on API 23 and up and the legacy Camera flash parameters below that. The strobe runs
 * StroboRunner on its own thread, which checks the volatile keepRunning flag and, when it ends,
 * calls offOn through TorchController so the light ends up matching the main toggle. The fields
 * camera, camParams, cameraId and hasFlash are set in onCreate before any listener is attached,
 * and both the UI thread and the strobe thread read them.
 */
package com.welvenia.torchlight;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

public class FlashLightActivity extends Activity implements TorchController {

    /** STATES FLASHLIGHT */
    private Camera camera;
    /**
     * Below API 23 the strobe loop uses this same object as its off settings, so changes made to
     * it on either thread affect the other.
     */
    private Camera.Parameters camParams;
    private CameraManager mManager;
    /**
     * Replaced each time SOS is switched on; its keepRunning flag is how the UI thread tells the
     * strobe to stop.
     */
    private StroboRunner mStroboRunner;

    private Thread sosThread;

    /** TOGGLES FLASHLIGHT */
    private ToggleButton mToggleButton;
    private ToggleButton mSos;

    /** CAMERA */
    private String cameraId;

    /** SUPPORT FEATURE */
    private boolean hasFlash;

    /** BG LAYOUT */
    private RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        layout = findViewById(R.id.activity_main);

        getCamera();
        initializeCamera();
        mToggleButton = findViewById(R.id.on_off);
        mSos = findViewById(R.id.tg_sos);
        mToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Unchecking SOS runs its own listener first, which stops the strobe and sets
                    // the back_off background, so the background is set to back_on after that.
                    mSos.setChecked(false);
                    layout.setBackgroundResource(R.drawable.back_on);
                } else {
                    layout.setBackgroundResource(R.drawable.back_off);
                }

                turnOnOffFlash(isChecked);
            }
        });

        mSos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mToggleButton.setChecked(false);
                    layout.setBackgroundResource(R.drawable.back_on);
                } else {
                    layout.setBackgroundResource(R.drawable.back_off);
                }

                turnOnOffSos(isChecked);
            }
        });
    }

    private void getCamera(){
        hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        mManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
        /* FOR SDK 23 AND HIGHER*/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Below API 23 cameraId stays null, because the legacy Camera is used there
                // instead.
                cameraId = mManager.getCameraIdList()[0]; // FIRST CAMERA ID IN THE LIST
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void turnOnOffFlash(boolean isChecked) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (hasFlash) {
                    // A CameraAccessException thrown here is caught below and only printed, so the
                    // toggle can stay checked while the light is off.
                    mManager.setTorchMode(cameraId, isChecked);
                }
                else {
                    // offOn also calls this from the strobe thread, and a toast needs the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Your device doesn't support flash", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            else {
                turnOnOffFlashBeforeSdk23(isChecked);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void turnOnOffFlashBeforeSdk23(boolean isChecked){
        if (camera == null) return;
        // Parameters are fetched fresh on each call, which also overwrites the shared camParams
        // that the strobe later uses.
        camParams = camera.getParameters();

        if(isChecked){
            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(camParams);
            camera.startPreview();
        } else {
            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(camParams);
            camera.stopPreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sosThread != null) {
            // The strobe thread uses the camera, so it is stopped and waited for before the camera
            // is released.
            mStroboRunner.keepRunning = false;
            sosThread.interrupt();
            try {
                sosThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sosThread = null;
        }

        if(camera != null){
            // STOP CAMERA PREVIEW AND RELEASE CAMERA
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // ------- SOS ----- //

    /**
     * ON: SOS STARTED
     * OFF: SOS STOPPED
     */
    private void turnOnOffSos(boolean isChecked) {
        if (isChecked) {
            mStroboRunner = new StroboRunner(this);
            mStroboRunner.keepRunning = true;
            sosThread = new Thread(mStroboRunner);
            sosThread.start();
        }
        else {
            if (sosThread != null) {
                // Only the flag is cleared, and the thread is not joined; the loop finishes its
                // current cycle, so the light can stay on for up to 500 ms, and then the thread
                // calls offOn itself.
                mStroboRunner.keepRunning = false;
                sosThread = null;
            }
        }
    }

    @Override
    public void offOn(boolean isOffOn) {
        // After a normal stop, isOffOn is false, so the light stays on only if the main toggle is
        // checked. For example, switching from SOS to the torch leaves the light on, while
        // switching SOS off with nothing else on turns it off.
        if (isOffOn || mToggleButton.isChecked()) {
            turnOnOffFlash(true);
        }
        else {
            turnOnOffFlash(false);
        }
    }

    /**
     * Runs on its own thread. keepRunning true keeps it flashing and false ends the loop after the
     * current sleep. Each cycle is 500 ms on plus 400 ms off, so 900 ms per flash. After an
     * exception the flash is turned off unless the main toggle is on.
     */
    private class StroboRunner implements Runnable {

        private TorchController controller;
        /**
         * Volatile, so the loop sees a write from the UI thread the next time it checks the flag.
         */
        volatile boolean keepRunning;

        public StroboRunner(TorchController torchController) {
            controller = torchController;
        }

        @Override
        public void run() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If the device has no flash, the loop is skipped while keepRunning is still
                    // true, so offOn(true) below leads to the no-flash toast.
                    if (hasFlash && null != mManager) {
                        while (keepRunning) {
                            mManager.setTorchMode(cameraId, true);
                            Thread.sleep(500); //ON FLASH

                            // OFF FLASH
                            mManager.setTorchMode(cameraId, false);
                            Thread.sleep(400);
                        }
                    }
                }
                else {
                    // FOR SDK BELOW API LEVEL 23
                    if (camera == null) {
                        return;
                    }
                    Camera.Parameters paramsOn = camera.getParameters();
                    // This is the shared camParams object itself, so setting the flash mode below
                    // also changes it for the UI thread.
                    Camera.Parameters paramsOff = camParams;

                    paramsOn.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    paramsOff.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                    while (keepRunning) {
                        camera.setParameters(paramsOn);
                        camera.startPreview();
                        Thread.sleep(500);

                        camera.setParameters(paramsOff);
                        camera.startPreview();
                        Thread.sleep(400);
                    }
                }

                // TURN OFF FLASH UNLESS THE MAIN TOGGLE IS ON
                controller.offOn(keepRunning);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                controller.offOn(false);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // This is reached when onDestroy interrupts a sleep; the light is turned off
                // unless the main toggle is on.
                controller.offOn(false);
            }
        }
    }

    private void initializeCamera() {
        // API 23 and up use torch mode, which fails while this app holds the legacy camera open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
        try {
            // If opening or reading the camera fails, the toast is shown and camera may stay null,
            // in which case the pre-23 flash and strobe paths return early.
            camera = Camera.open();
            camParams = camera.getParameters();
            camera.startPreview();
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), "Camera Flash is used another app", Toast.LENGTH_LONG).show();
        }
    }
}
