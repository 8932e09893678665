/*
 * Launches the app's launcher activity on a fake device, replays the taps named in the taps system
 * property, and prints the toggle, background, torch and toast state after each step. The flash
 * property decides whether the device reports a flash. Each tap is a view id name that is looked
 * up in resources and clicked. A wait step sleeps and then drains the main looper so that work
 * posted from other threads shows up.
 */
package com.welvenia.torchlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the device that Android would start the app on. Run as
 * mvn -q test -Dtest=Launch -Dtaps=on_off,tg_sos,wait (and -Dflash=false for a device without flash).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        manager.setTorchMode("0", false); // the device's torch starts off
        // Any flash value other than the exact string false, including no value, gives a device
        // with flash.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH,
                !"false".equals(System.getProperty("flash")));

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the launch intent, so whatever activity the manifest marks
        // as the launcher is the one started.
        Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, intent).setup().get();
        print("start", activity, manager);

        String taps = System.getProperty("taps", "");
        // An empty or missing taps value gives no steps, since splitting an empty string would
        // yield one empty tap name.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            if (tap.equals("wait")) {
                Thread.sleep(300);
                // The sleep lets a strobe thread run; idling then runs anything it posted to the
                // main looper, such as a toast.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                // Tap names are resource id names such as on_off, resolved at runtime in the app's
                // own package.
                activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName())).performClick();
            }
            print(tap, activity, manager);
        }
        // The device stays on until a running strobe has finished its cycle.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        print("end", activity, manager);
    }

    private static void print(String step, Activity activity, CameraManager manager) {
        ToggleButton torch = activity.findViewById(R.id.on_off);
        ToggleButton sos = activity.findViewById(R.id.tg_sos);
        // The resource id the root background was inflated from, turned back into its entry name
        // for printing.
        int background = shadowOf(activity.findViewById(R.id.activity_main).getBackground()).getCreatedFromResId();
        System.out.println(step + ": on_off=" + torch.isChecked() + " tg_sos=" + sos.isChecked()
                + " background=" + activity.getResources().getResourceEntryName(background)
                + " torch=" + (shadowOf(manager).getTorchMode("0") ? "on" : "off")
                + " toast=" + ShadowToast.getTextOfLatestToast());
    }
}
