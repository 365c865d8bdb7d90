/*
 * Records microphone audio to a file at Lua's request and reports back through Lua function ids.
 * startRecorder checks the record permission and stores three callback ids, releasing any earlier
 * ones. It then configures a MediaRecorder from the file suffix and the time and size limits, and
 * starts a FileObserver on the output file. stopRecorder, cancel and the recorder's error and info
 * listeners share the static recorder, path, observer and ids. Each report to Lua waits until the
 * activity is resumed and then runs on the GL thread.
 */
package audioRecord;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import util.PermissionsActivity;
import util.PermissionsChecker;

public class RecordManagerBridge {
    
    /**
     * Request code handed to the permission activity when the record permission is missing.
     */
    private static final int REQUEST_CODE = 0; // 请求码
    private static PermissionsChecker mPermissionsChecker; // 权限检测器
    private static MediaRecorder mMediaRecorder;
    private static String mCurrentFilePath;
    /**
     * The log tag is the simple name of AudioManager, not of this class.
     */
    private static final String TAG = AudioManager.class.getSimpleName();
    /**
     * Set only after start() succeeds and cleared by stopRecorder; while set, startRecorder
     * ignores new requests.
     */
    private static boolean isRecording = false;
    /**
     * Lua function ids kept until startRecorder replaces them; -1 means none is registered, and
     * the matching call method then does nothing.
     */
    private static int setupStartCallbackMethodId = -1;
    private static int setupCompleteCallbackMethodId = -1;
    private static int setupWritingCallbackMethodId = -1;
    /**
     * Watches the current output file for CLOSE_WRITE; setFileWritingWatcher, the event handler
     * and cancel read and replace it under the class lock.
     */
    private static FileObserver fileObserver = null;
    
    
    /**
     * startRecorder checks these before each recording.
     */
    private static final String[] PERMISSIONS = {
    
            android.Manifest.permission.RECORD_AUDIO
    
    };
    
    
    /**
     * Defers the call until the activity is resumed, then posts it to the GL thread; nothing is
     * sent while no start callback is registered.
     */
    public static void callLuaStartCallbackMethod(final String result){
        Log.d(TAG, "setupStartCallbackMethodId "+result);
        if (setupStartCallbackMethodId != -1){
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override public void run() {
                            // The id is read when this runnable runs, so a callback registered in
                            // the meantime receives the result.
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(setupStartCallbackMethodId, result);
                        }
                    });
                }
            });
        }
    }
    /**
     * Same delivery path, used for the completion results "overTime", "overSize" and "failed".
     */
    public static void callLuaCompleteCallbackMethod(final String result){
        Log.d(TAG, "setupCompleteCallbackMethodId "+result);
        if (setupCompleteCallbackMethodId != -1){
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(setupCompleteCallbackMethodId, result);
                        }
                    });
                }
            });
        }
    }
    /**
     * Same delivery path, used for the "succ" sent once the output file has been closed after
     * writing.
     */
    public static void callLuaWritingCallbackMethod(final String result){
        Log.d(TAG, "setupWritingCallbackMethodId "+result);
        if (setupWritingCallbackMethodId != -1){
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(setupWritingCallbackMethodId, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * A null obj does nothing. A missing key throws NullPointerException and a non-numeric value
     * throws NumberFormatException, both before any state changes. maxTime is in seconds and
     * maxSize in bytes.
     */
    public static void startRecorder(HashMap obj){
        if (obj != null){
            if (mPermissionsChecker ==null) {
                mPermissionsChecker = new PermissionsChecker(Cocos2dxActivityWrapper.getContext());
            }
            // 缺少权限时, 进入权限配置页面
            if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
                PermissionsActivity.startActivityForResult(Cocos2dxActivityWrapper.getContext(), REQUEST_CODE, PERMISSIONS);
                return;
            }
            // A second request while recording is dropped, and its callback ids are not
            // registered.
            if (isRecording){
                return;
            }
            
            String path = obj.get("path").toString();
            int startCallbackId = Integer.parseInt(obj.get("startCallback").toString());
            int finishCallbackId = Integer.parseInt(obj.get("completeCallback").toString());
            int writingCallback = Integer.parseInt(obj.get("writingCallback").toString());
            int maxTime = Integer.parseInt(obj.get("maxTime").toString());
            int maxSize = Integer.parseInt(obj.get("maxSize").toString());
            
            Log.d(TAG, ">>>>>>>>>>>>>>> path " + path);
            Log.d(TAG, ">>>>>>>>>>>>>>> startCallbackId " + startCallbackId);
            Log.d(TAG, ">>>>>>>>>>>>>>> finishCallbackId " + finishCallbackId);
            Log.d(TAG, ">>>>>>>>>>>>>>> maxTime " + maxTime);
            Log.d(TAG, ">>>>>>>>>>>>>>> maxSize " + maxSize);

    
            // Releases any recorder still held before a new one is created.
            stopRecorder();

            // 目标文件如存在，删除
            if (path != null) {
                // Removes an earlier file at the target path so no old data stays there.
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
            
            // The previous Lua function is released before its id is overwritten, so the bridge
            // stops referencing it.
            if (setupStartCallbackMethodId != -1){
                Cocos2dxLuaJavaBridge.releaseLuaFunction(setupStartCallbackMethodId);
                setupStartCallbackMethodId = -1;
            }
            setupStartCallbackMethodId = startCallbackId;
    
    
            if (setupCompleteCallbackMethodId != -1){
                Cocos2dxLuaJavaBridge.releaseLuaFunction(setupCompleteCallbackMethodId);
                setupCompleteCallbackMethodId = -1;
            }
            setupCompleteCallbackMethodId = finishCallbackId;
    
            if (setupWritingCallbackMethodId != -1){
                Cocos2dxLuaJavaBridge.releaseLuaFunction(setupWritingCallbackMethodId);
                setupWritingCallbackMethodId = -1;
            }
            setupWritingCallbackMethodId = writingCallback;
            
            mCurrentFilePath = path;
            try {
                mMediaRecorder = new MediaRecorder();
                mMediaRecorder.setOutputFile(mCurrentFilePath);
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // The suffix is the text after the last dot: for "rec/voice.amr" it is "amr". With
                // no dot, lastIndexOf gives -1 and the whole path is taken. Suffixes other than
                // amr and aac leave the output format and encoder unset.
                String suffix = mCurrentFilePath.substring(mCurrentFilePath.lastIndexOf(".") + 1);
                Log.d(TAG, ">>>>>>>>>>>>>>> suffix "+ suffix);
                if(suffix.equals("amr")){
                    // AMR narrowband in a 3GPP container, at 8000 Hz and 12200 bit/s.
                    mMediaRecorder.setAudioSamplingRate(8000);
                    mMediaRecorder.setAudioEncodingBitRate(12200);
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                }else if(suffix.equals("aac")){
                    // AAC in an MPEG-4 container, at 44100 Hz and 96000 bit/s.
                    mMediaRecorder.setAudioSamplingRate(44100);
                    mMediaRecorder.setAudioEncodingBitRate(96000);
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                }
    
               
                // Seconds are converted to milliseconds: a maxTime of 60 becomes 60000.
                mMediaRecorder.setMaxDuration(maxTime*1000);
                mMediaRecorder.setMaxFileSize(maxSize);
                
                mMediaRecorder.prepare();
                mMediaRecorder.start();
                isRecording = true;
                mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        // cancel stops the watcher, stops the recorder, deletes the file and
                        // clears the path before Lua is told "failed".
                        cancel();
                        callLuaCompleteCallbackMethod("failed");
                    }
                });
    
                mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        // Either limit stops and releases the recorder while keeping the file and
                        // the watcher, then tells Lua which limit ended the recording.
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
                            Log.d(TAG, "Maximum Duration Reached");
                            stopRecorder();
                            callLuaCompleteCallbackMethod("overTime");
                        }
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){
                            Log.d(TAG, "Maximum Filesize Reached");
                            stopRecorder();
                            callLuaCompleteCallbackMethod("overSize");
                        }
                    }
                });
    
                // "succ" is reported only after prepare and start have both returned; the file
                // watcher is set up afterwards.
                callLuaStartCallbackMethod("succ");
                setFileWritingWatcher(mCurrentFilePath);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                stopRecorder();
                callLuaStartCallbackMethod("failed");
            }
            
            
        }
    }
    /**
     * Stops any earlier observer before watching the path for CLOSE_WRITE. Being synchronized on
     * the class, the replacement cannot interleave with the handler's check.
     */
    public static synchronized void setFileWritingWatcher(String path){
        if (fileObserver != null){
            fileObserver.stopWatching();
            fileObserver = null;
        }
        Log.d(TAG, ">>>>>>>>>>>>>>>  file watch " + path);
        fileObserver = new FileObserver(path,  FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, String eventPath) {
                Log.d(TAG, ">>>>>>>>>>>>>>>  write closed " + eventPath);
                // Watching stops on the first event, so each observer reports at most once.
                stopWatching();
                synchronized (RecordManagerBridge.class) {
                    // a late event of an observer that was replaced or stopped is not reported
                    if (fileObserver != this){
                        return;
                    }
                    // The field is cleared under the lock before reporting, so a later cancel or
                    // replacement finds no observer to stop.
                    fileObserver = null;
                }
                callLuaWritingCallbackMethod("succ");
            }
        };
        fileObserver.startWatching();
        
        
    }
    
    /**
     * Listeners are detached first, so no error or info callback re-enters while stopping. An
     * exception from stop() is logged and release() still runs. isRecording is cleared even when
     * no recorder exists.
     */
    public static void stopRecorder(){
        if (mMediaRecorder != null){
            try{
                mMediaRecorder.setOnErrorListener(null);
                mMediaRecorder.setOnInfoListener(null);
                mMediaRecorder.setPreviewDisplay(null);
                mMediaRecorder.stop();
            }catch(IllegalStateException e){
                Log.i("Exception", Log.getStackTraceString(e));
            }
            catch(RuntimeException e){
                Log.i("Exception", Log.getStackTraceString(e));
            }
            catch(Exception e){
                Log.i("Exception", Log.getStackTraceString(e));
            }
    
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        isRecording = false;
    }
    
    /**
     * Stops watching, so that closing the file is not reported as written, then stops recording,
     * deletes the output file and forgets its path.
     */
    public static void cancel() {
        // Holds the same lock as the event handler: if the handler has not yet reached its check,
        // it sees the field changed and returns without reporting.
        synchronized (RecordManagerBridge.class) {
            if (fileObserver != null){
                fileObserver.stopWatching();
                fileObserver = null;
            }
        }
        stopRecorder();
        if (mCurrentFilePath != null) {
            File file = new File(mCurrentFilePath);
            if (file.exists()) {
                file.delete();
            }
            mCurrentFilePath = null;
        }
    }
}
