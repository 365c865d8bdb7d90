/*
 * Robolectric tests of the launch path through EmptyActivity. If it already holds its permissions,
 * it starts Game and finishes, and it sends one install-shortcut broadcast named "NK" across
 * repeated launches. If it lacks them, it starts PermissionsActivity for a result. That screen
 * requests EmptyActivity.PERMISSIONS, finishes with code 0 when all are granted or 1 when one is
 * refused, and the launcher then starts Game or just closes. A launcher that is not the task root
 * finishes without starting anything.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valdevex.nk.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private EmptyActivity launch() {
        // Builds the launcher from the package's launch intent, as the home screen would start it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(EmptyActivity.class, intent).setup().get();
    }

    /**
     * Counts the install-shortcut broadcasts sent so far and checks that each one names the
     * shortcut "NK".
     */
    private int shortcutRequests() {
        int count = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
                assertEquals("NK", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                count++;
            }
        }
        return count;
    }

    /** The permission screen answers the launcher as the user does: allow (true) or refuse. */
    private EmptyActivity launchAndAnswer(boolean allow) {
        EmptyActivity launcher = launch();
        ShadowActivity.IntentForResult ask = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, ask.intent).setup().get();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(EmptyActivity.PERMISSIONS, asked);
        // New int arrays hold 0, which is PERMISSION_GRANTED, so all are granted unless the second
        // entry is refused; this needs PERMISSIONS to hold at least two entries.
        int[] results = new int[asked.length];
        if (!allow) {
            results[1] = PackageManager.PERMISSION_DENIED;
        }
        screen.onRequestPermissionsResult(0, asked, results);
        assertTrue(screen.isFinishing());
        assertEquals(allow ? 0 : 1, shadowOf(screen).getResultCode());
        // Hands the screen's result code back to the launcher, with no data, as the system would
        // on return.
        shadowOf(launcher).receiveResult(ask.intent, shadowOf(screen).getResultCode(), null);
        return launcher;
    }

    /** The game's start among the activities started so far, or null. */
    private static Intent gameStart(EmptyActivity launcher) {
        // Takes started intents from the queue until one targets Game. Intents it passes over are
        // used up, and it gives null when the queue runs dry.
        Intent started;
        do {
            started = shadowOf(launcher).getNextStartedActivity();
        } while (started != null && !new ComponentName(launcher, Game.class).equals(started.getComponent()));
        return started;
    }

    private static void assertStartedGame(EmptyActivity launcher) {
        assertNotNull(gameStart(launcher));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void grantedLaunchStartsGameAndAsksForTheShortcutOnce() {
        // Granting the permissions first skips the permission screen, so the launcher starts Game
        // directly.
        shadowOf(app).grantPermissions(EmptyActivity.PERMISSIONS);
        assertStartedGame(launch());
        assertEquals(1, shortcutRequests());
        // A second launch must not send the shortcut request again, so the count stays at 1.
        launch();
        assertEquals(1, shortcutRequests());
    }

    @Test
    public void lackingPermissionsAllowedStartsGame() {
        assertStartedGame(launchAndAnswer(true));
    }

    @Test
    public void lackingPermissionsRefusedClosesApp() {
        EmptyActivity launcher = launchAndAnswer(false);
        assertTrue(launcher.isFinishing());
        assertNull(gameStart(launcher));
    }

    @Test
    public void notTaskRootFinishesAtOnce() {
        ActivityController<EmptyActivity> controller = Robolectric.buildActivity(EmptyActivity.class);
        // Set before create so that onCreate already sees the launcher is not the task root.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.create();
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(0, shortcutRequests());
    }
}
