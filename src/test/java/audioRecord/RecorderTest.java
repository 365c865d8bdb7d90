/*
 * Robolectric tests of the voice recorder that Lua drives through LuaJavaBridge. Each test sets up
 * Game, calls startRecorder with a path and three consecutive Lua function ids, and reads
 * RecordManagerBridge's private static fields by reflection to inspect the shadow MediaRecorder
 * and file observer. Cocos2dxLuaJavaBridge.CALLS records each call and release of a Lua function
 * as text, so the expected lists show which callback got which result and when handles were
 * released. The cases cover encoder settings by file suffix, endings by limit, error and cancel, a
 * start that throws, results held while paused, and a missing permission.
 */
package audioRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.FileObserver;

import com.valdevex.nk.Game;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import util.LuaJavaBridge;
import util.PermissionsActivity;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private ActivityController<Game> controller;
    private File file;

    @Before
    public void startGame() throws Exception {
        // the handles of an earlier test's recording live on in the process: no Lua holds them now
        for (String handle : new String[] {"setupStartCallbackMethodId",
                "setupCompleteCallbackMethodId", "setupWritingCallbackMethodId"}) {
            declared(handle).setInt(null, -1);
        }
        controller = Robolectric.buildActivity(Game.class).setup();
        // Granted before any start so startRecorder records instead of opening the permission
        // screen; the last test denies it again.
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        file = new File(controller.get().getFilesDir(), "voice.amr");
        // Cleared after setup so each expected list holds only this test's calls.
        Cocos2dxLuaJavaBridge.CALLS.clear();
    }

    @After
    public void cancel() {
        // Ends any recording left running, because the recorder state is static and would
        // otherwise carry into the next test.
        RecordManagerBridge.cancel();
    }

    /**
     * The fields are private and static, so they are opened by reflection and read with a null
     * target.
     */
    private static Field declared(String name) throws Exception {
        Field field = RecordManagerBridge.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object field(String name) throws Exception {
        return declared(name).get(null);
    }

    private static void idle() {
        // Runs the main looper's tasks due within the next 100 ms, so work posted there has run
        // before the assertions.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * The three callbacks take consecutive ids: a first id of 1 gives start 1, complete 2 and
     * writing 3, which is why the releases read 1, 2 and 3.
     */
    private void start(String path, int firstCallbackId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("path", path);
        params.put("startCallback", firstCallbackId);
        params.put("completeCallback", firstCallbackId + 1);
        params.put("writingCallback", firstCallbackId + 2);
        // Given in seconds: 60 becomes a maximum duration of 60000 ms on the recorder.
        params.put("maxTime", 60);
        params.put("maxSize", 152500);
        LuaJavaBridge.startRecorder(params);
        idle();
    }

    private static ShadowMediaRecorder recorder() throws Exception {
        return shadowOf((MediaRecorder) field("mMediaRecorder"));
    }

    @Test
    public void startRecordsWithTheSuffixSettingsAndReportsEachStep() throws Exception {
        // An empty file already at the path; start is expected to delete it.
        new FileOutputStream(file).close();
        start(file.getPath(), 1);
        assertFalse(file.exists());
        ShadowMediaRecorder amr = recorder();
        assertEquals(MediaRecorder.AudioSource.MIC, amr.getAudioSource());
        // A .amr path yields 8000 Hz, 12200 bit/s, 3GPP and AMR-NB; the .aac start below yields
        // 44100 Hz, 96000 bit/s, MPEG-4 and AAC.
        assertEquals(8000, amr.getAudioSamplingRate());
        assertEquals(12200, amr.getAudioEncodingBitRate());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, amr.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, amr.getAudioEncoder());
        assertEquals(60000, amr.getMaxDuration());
        assertEquals(152500, amr.getMaxFileSize());
        assertEquals(file.getPath(), amr.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, amr.getState());

        // A second start while recording keeps the same recorder, and id 4 never appears in the
        // calls, so that start is ignored.
        start(new File(file.getParentFile(), "other.amr").getPath(), 4);
        assertSame(amr, recorder());

        ((FileObserver) field("fileObserver")).onEvent(FileObserver.CLOSE_WRITE, file.getName());
        // The close-write event for the recorded file removes the observer.
        assertNull(field("fileObserver"));
        new FileOutputStream(file).close();
        LuaJavaBridge.stopRecorder();
        idle();
        assertTrue(file.exists());
        // Only start (1) and writing (3) have reported succ; complete (2) is not called, and no
        // handle has been released yet.
        assertEquals(Arrays.asList("call 1 succ", "call 3 succ"), Cocos2dxLuaJavaBridge.CALLS);

        start(new File(file.getParentFile(), "voice.aac").getPath(), 4);
        ShadowMediaRecorder aac = recorder();
        assertEquals(44100, aac.getAudioSamplingRate());
        assertEquals(96000, aac.getAudioEncodingBitRate());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, aac.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, aac.getAudioEncoder());
        // The next start first releases the three earlier handles, then reports succ to its own
        // start id 4.
        assertEquals(Arrays.asList("call 1 succ", "call 3 succ", "release 1", "release 2", "release 3",
                "call 4 succ"), Cocos2dxLuaJavaBridge.CALLS);
    }

    @Test
    public void limitsErrorAndCancelEndTheRecording() throws Exception {
        start(file.getPath(), 1);
        new FileOutputStream(file).close();
        // Reaching the duration limit keeps the written file and clears the recorder field.
        recorder().getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertTrue(file.exists());
        assertNull(field("mMediaRecorder"));

        start(file.getPath(), 1);
        new FileOutputStream(file).close();
        recorder().getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        assertTrue(file.exists());

        start(file.getPath(), 1);
        FileObserver watcher = (FileObserver) field("fileObserver");
        new FileOutputStream(file).close();
        // An error deletes the file, unlike the two limits.
        recorder().getErrorListener().onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertFalse(file.exists());
        // the recorder's close of the failed file comes after; it is not a written file
        watcher.onEvent(FileObserver.CLOSE_WRITE, file.getName());

        start(file.getPath(), 1);
        new FileOutputStream(file).close();
        // Cancel deletes the file and drops the recorder without calling any Lua function.
        LuaJavaBridge.cancelRecorder();
        idle();
        assertFalse(file.exists());
        assertNull(field("mMediaRecorder"));
        // Each limit or error calls complete (2) with overTime, overSize or failed, then releases
        // 1, 2 and 3. Cancel adds nothing after its start succ.
        assertEquals(Arrays.asList("call 1 succ", "call 2 overTime", "release 1", "release 2", "release 3",
                "call 1 succ", "call 2 overSize", "release 1", "release 2", "release 3",
                "call 1 succ", "call 2 failed", "release 1", "release 2", "release 3",
                "call 1 succ"), Cocos2dxLuaJavaBridge.CALLS);
    }

    /** The microphone is taken by another app: start throws, as on a device. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Replaces MediaRecorder.start only in tests configured with this shadow.
         */
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException("microphone in use");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aStartThatThrowsReleasesTheRecorderAndReportsFailed() throws Exception {
        start(file.getPath(), 1);
        assertNull(field("mMediaRecorder"));
        // Only the start callback hears of the failure, and no complete call follows.
        assertEquals(Arrays.asList("call 1 failed"), Cocos2dxLuaJavaBridge.CALLS);
    }

    @Test
    public void callbacksWaitUntilTheGameIsResumed() throws Exception {
        start(file.getPath(), 1);
        // Pausing clears the resumed flag, so the limit's result must wait.
        controller.pause();
        recorder().getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(Arrays.asList("call 1 succ"), Cocos2dxLuaJavaBridge.CALLS);
        controller.resume();
        // The held result runs on resume, as a task given to runOnResumed while paused runs in
        // onResume.
        assertEquals(Arrays.asList("call 1 succ", "call 2 overTime"), Cocos2dxLuaJavaBridge.CALLS);
    }

    @Test
    public void withoutRecordAudioThePermissionScreenOpensAndNothingIsRecorded() throws Exception {
        // Overrides the grant made in setup.
        shadowOf(controller.get().getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        start(file.getPath(), 1);
        Intent asked = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), asked.getComponent().getClassName());
        // The extra key is the same string as PermissionsActivity's private EXTRA_PERMISSIONS.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(asked.getStringArrayExtra("util.permission.extra_permission")));
        assertNull(field("mMediaRecorder"));
        // Not even the start callback is called when the permission is missing.
        assertTrue(Cocos2dxLuaJavaBridge.CALLS.isEmpty());
    }
}
