package probe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * STAND-IN for the host's part of Android that Robolectric leaves to its caller: starting the
 * launcher activity that the manifest names, starting each activity the app asks for on a back
 * stack, Back, and letting time pass on the main thread. AsyncTask work runs at once on the
 * calling thread, so a run is the same every time, and shared storage is laid out as on a phone.
 */
public final class AndroidHost {

    /** The task's screens, the top first. */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    private AndroidHost() {
    }

    /** Starts the app as the home screen does: the manifest's MAIN/LAUNCHER activity. */
    public static Activity launch() {
        screens.clear();
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the app's activity that the app asked for last, or returns null. Older requests and
     * those for the system (the permission request) are dropped.
     */
    public static Activity next() {
        Intent intent = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) {
                intent = i;
            }
        }
        return intent == null ? null : start(intent);
    }

    /**
     * Creates, starts and resumes the activity that the intent names, on top of the screens that
     * haven't finished (the one below is paused and stopped; finished ones are destroyed).
     */
    public static Activity start(Intent intent) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Shared storage as on a phone: mounted, with the public Download folder inside it.
        File shared = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(shared.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            dropFinished();
            if (!screens.isEmpty()) {
                screens.peek().pause().stop();
            }
            screens.push(Robolectric.buildActivity(type, intent).setup());
            return screens.peek().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user presses Back on the top screen. If that (or anything else) finished it, the screen
     * below comes back and is returned; else the top one is.
     */
    public static Activity back() {
        screens.peek().get().onBackPressed();
        idle(0);
        if (dropFinished() && !screens.isEmpty()) {
            screens.peek().restart().resume();
        }
        return screens.isEmpty() ? null : screens.peek().get();
    }

    private static boolean dropFinished() {
        boolean dropped = false;
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            dropped = true;
        }
        return dropped;
    }

    /** Lets the given time pass on the main thread, running all that falls due. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
