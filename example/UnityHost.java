package pl.obberel.androidnative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: does Unity's part, with Robolectric as the Android host. It launches
 * AndroidNativeBridge on a phone with Google Play, then makes the calls of a calls file, one a
 * line (the method's name, then its String arguments), as Unity's AndroidJavaObject.Call does,
 * and prints what Unity gets and what the plugin logs:
 *
 *   mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    private static ShadowActivity.IntentSenderRequest sAnswered = null;

    @Test
    public void run() throws Exception {
        AndroidNativeBridge bridge = start(new PlayStore(RuntimeEnvironment.getApplication())).get();

        for (String line: Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                call(bridge, line.trim().split("\\s+"));

                for (ShadowLog.LogItem item: ShadowLog.getLogs()) {
                    if (item.tag.equals("UnitySendMessage") || item.tag.equals("UnityNative") || item.tag.equals("AndroidNative")) {
                        System.out.println("  " + item.tag + ": " + item.msg);
                    }
                }
                ShadowLog.clear();
            }
        }
    }

    /**
     * A phone with Google Play: the Play services package installed and the billing service
     * bound to its intent. Then the bridge starts as Unity launches it.
     */
    public static ActivityController<AndroidNativeBridge> start(IBinder billing) {
        Application app = RuntimeEnvironment.getApplication();

        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(services);

        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingService"), billing);

        return Robolectric.buildActivity(AndroidNativeBridge.class).setup();
    }

    /**
     * Calls the bridge's public method of that name by reflection, runs the main looper with its
     * delayed tasks, and hands a started purchase screen's answer back to onActivityResult.
     */
    public static void call(AndroidNativeBridge bridge, String... call) throws Exception {
        Class<?>[] types = new Class<?>[call.length - 1];
        Arrays.fill(types, String.class);
        bridge.getClass().getMethod(call[0], types).invoke(bridge, (Object[]) Arrays.copyOfRange(call, 1, call.length));

        runMainLooper();

        ShadowActivity activity = shadowOf(bridge);
        ShadowActivity.IntentSenderRequest purchase = activity.getLastIntentSenderRequest();

        if (purchase != null && purchase != sAnswered) {
            sAnswered = purchase;
            purchase.send();

            Intent screen = activity.getNextStartedActivity();
            int result = (screen.getIntExtra("RESPONSE_CODE", 1) == 0) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            activity.callOnActivityResult(purchase.requestCode, result, screen);
            runMainLooper();
        }
    }

    /** Runs what is posted to the main looper, delayed tasks and those that they post included. */
    private static void runMainLooper() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.getNextScheduledTaskTime().isZero()) {
            main.runToEndOfTasks();
        }
    }
}
