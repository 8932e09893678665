/*
 * Robolectric tests that drive FlashLightActivity through its two toggle buttons and check the
 * fake camera's torch state, the root view's background drawable and the toasts shown. Before each
 * test, giveDevice adds a fake camera "0" with its torch off and reports the flash feature as
 * present. Each test then calls start, which launches the activity through the package's launch
 * intent. tapSos saves the activity's strobe thread, read by reflection, so tests can wait on it.
 * After every test, stopStrobe unchecks SOS and joins that thread so no strobe outlives its test.
 */
package com.welvenia.torchlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashLightActivityTest {

    /**
     * Toast text the tests expect when a toggle is tapped on a device without the flash feature.
     */
    private static final String NO_FLASH = "Your device doesn't support flash";

    private CameraManager manager;
    private ActivityController<FlashLightActivity> controller;
    private FlashLightActivity activity;
    private ToggleButton torch;
    private ToggleButton sos;
    /**
     * Strobe thread read from the activity after an SOS tap. It stays null in tests that never tap
     * SOS, which tells stopStrobe to skip cleanup.
     */
    private Thread strobe;

    @Before
    public void giveDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" is the only id that torchOn reads, and turning its torch off gives a known
        // starting state before the activity runs.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        manager.setTorchMode("0", false);
        // The flash feature defaults to present; withoutFlashBothTogglesSaySo turns it off before
        // calling start.
        setFlash(true);
    }

    @After
    public void stopStrobe() throws InterruptedException {
        if (strobe != null) {
            // Unchecking SOS is how these tests stop the strobe. The join is capped at two seconds
            // so a stuck thread cannot hang the suite.
            if (sos.isChecked()) sos.performClick();
            strobe.join(2000);
        }
    }

    private void setFlash(boolean hasFlash) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
    }

    private Intent start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup takes the activity through create, start and resume and makes it visible, so the
        // views below can be found.
        controller = Robolectric.buildActivity(FlashLightActivity.class, intent).setup();
        activity = controller.get();
        torch = activity.findViewById(R.id.on_off);
        sos = activity.findViewById(R.id.tg_sos);
        return intent;
    }

    private void tapSos() {
        sos.performClick();
        // The field is read after the click, since the tests expect the tap to have started the
        // strobe thread it holds.
        strobe = ReflectionHelpers.getField(activity, "sosThread");
    }

    private boolean torchOn() {
        return shadowOf(manager).getTorchMode("0");
    }

    /**
     * Polls every 10 ms because the strobe changes the torch on its own thread. The assertion
     * fails once 3000 ms pass without reaching the wanted state.
     */
    private void awaitTorch(boolean on) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 3000;
        while (torchOn() != on) {
            assertTrue("torch never turned " + (on ? "on" : "off"), System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private void assertBackground(int drawable) {
        // getCreatedFromResId gives the resource id the root background was inflated from,
        // compared with the expected drawable.
        assertEquals(drawable, shadowOf(activity.findViewById(R.id.activity_main).getBackground()).getCreatedFromResId());
    }

    @Test
    public void launcherStartsActivityInPortraitWithAllOff() {
        Intent intent = start();
        assertEquals(FlashLightActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertBackground(R.drawable.back_off);
        assertFalse(torch.isChecked() || sos.isChecked() || torchOn());
        // Torch mode fails while the app holds the legacy camera open.
        assertNull(ReflectionHelpers.getField(activity, "camera"));
    }

    @Test
    public void torchToggleTurnsTorchOnAndOff() {
        start();
        torch.performClick();
        assertTrue(torchOn());
        assertBackground(R.drawable.back_on);
        torch.performClick();
        assertFalse(torchOn());
        assertBackground(R.drawable.back_off);
    }

    @Test
    public void sosStrobesUntilTurnedOff() throws InterruptedException {
        start();
        tapSos();
        // Seeing on, then off, then on again shows the torch is flashing repeatedly rather than
        // being switched on once.
        awaitTorch(true);
        awaitTorch(false);
        awaitTorch(true);
        sos.performClick();
        strobe.join(2000);
        assertFalse(strobe.isAlive() || torchOn());
        assertBackground(R.drawable.back_off);
    }

    @Test
    public void eachToggleTurnsTheOtherOff() throws InterruptedException {
        start();
        tapSos();
        torch.performClick();
        assertFalse(sos.isChecked());
        // Switching to the torch should end the strobe; joining first keeps a late strobe step
        // from changing the torch after the check.
        strobe.join(2000);
        assertTrue(torchOn());
        assertBackground(R.drawable.back_on);

        tapSos();
        assertFalse(torch.isChecked());
        assertBackground(R.drawable.back_on);
    }

    @Test
    public void withoutFlashBothTogglesSaySo() throws InterruptedException {
        setFlash(false);
        start();
        torch.performClick();
        assertEquals(NO_FLASH, ShadowToast.getTextOfLatestToast());
        // The second tap unchecks the torch so SOS starts from all off. Resetting the toasts means
        // the next check can only see a toast raised by SOS.
        torch.performClick();
        ShadowToast.reset();

        tapSos();
        strobe.join(2000);
        // Runs tasks queued on the main looper, where a toast posted from the strobe thread would
        // wait, before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NO_FLASH, ShadowToast.getTextOfLatestToast());
        assertFalse(torchOn());
    }

    @Test
    public void leavingEndsStrobeBeforeItReturns() throws InterruptedException {
        start();
        tapSos();
        awaitTorch(true);
        // There is no join here: destroying the activity by itself has to end the strobe and turn
        // the torch off.
        controller.pause().stop().destroy();
        assertFalse(strobe.isAlive() || torchOn());
    }
}
