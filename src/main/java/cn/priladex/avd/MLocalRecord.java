/*
 * Manages local recorders for a room through native calls. createRecorder records to a file path,
 * making the parent directories and an empty file first. createRecorder2 streams video and audio
 * frames to a StreamOutListener through a native listener handle. Both take a caller id or
 * generate a random UUID, and return the id, or an empty string on failure. Sources are then
 * selected by id, and recorders are stopped one at a time or all together. Stopping also frees the
 * stream-out handle that createRecorder2 registered in recId2StreamOuts.
 */
package cn.priladex.avd;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MLocalRecord extends Module {

    /**
     * The cast throws ClassCastException if the module under Type.localrecord is not an
     * MLocalRecord.
     */
    public static MLocalRecord getRecord(Room room) {
        return (MLocalRecord) room.getModule(Type.localrecord);
    }

    protected MLocalRecord(Room room) {
        super(room, Type.localrecord, room.nativegetMLocalRecord());
        Log.d(TAG, "MLocalRecord, nativeLocalRecord:" + nativeobj);
    }

    @Override
    protected void dispose() {
        // Only the native pointer is cleared; handles still held in recId2StreamOuts are counted
        // in the log but are freed only by stopRecorder or stopRecorderAll.
        nativeobj = 0;
		Log.i(TAG, "dispose, no free streamouts:" + recId2StreamOuts.size());
    }

    public String createRecorder2(StreamOutListener out, String inputRecorderId) {
        Log.i(TAG, "createRecorder2, out:" + out + " inputRecorderId:" + inputRecorderId);
        if (null == out) {
            Log.e(TAG, "createRecorder2, out is null, failed");
            return "";
        }
        // The handle is made before the id is chosen, so every later failure path must free it, as
        // the else branch below does.
        long nativeStreamOutHandle = nativeCreateStreamOutListener(out);
        if (0 == nativeStreamOutHandle) {
            Log.e(TAG, "createRecorder2, nativeCreateStreamOutListener failed");
            return "";
        }
		// 如果没有指定录制ID
        if (invaldString(inputRecorderId)) {
            Log.i(TAG, "createRecorder2, inputRecorderId is invalid,so create a uuid .");
            // A fresh random UUID is used as the id and returned to the caller, who needs it for
            // the select and stop calls.
            inputRecorderId = UUID.randomUUID().toString();
        }
        int rv = nativecreateRecorder2(nativeStreamOutHandle, inputRecorderId);
		// Only rv 0 counts as success, and only then is the handle tracked under the id so
		// stopRecorder can free it later.
		if (rv == 0) {
			recId2StreamOuts.put(inputRecorderId, nativeStreamOutHandle);
		} else {
			nativeFreeStreamOutListener(nativeStreamOutHandle);
			Log.e(TAG, "createRecorder2, nativecreateRecorder2 failed, rv=" + rv);
			inputRecorderId = "";
		}
        return inputRecorderId;
    }

    public String createRecorder(String filePath, String inputRecorderId) {
        Log.i(TAG, "createRecorder, filePath:" + filePath + " inputRecorderId:" + inputRecorderId);
        if (invaldString(filePath)) {
            Log.e(TAG, "createRecorder, filePath is invalid .");
            return "";
        }

        File destFile = new File(filePath);
        //文件不存在，新建文件
        if (!destFile.exists()) {
            // getAbsoluteFile gives a relative path such as "rec/a.mp4" a parent of "<working
            // dir>/rec". mkdirs returns false when the directory already exists, so isDirectory
            // tells an existing directory apart from a real failure.
            File destDir = destFile.getAbsoluteFile().getParentFile();
            if(!destDir.mkdirs() && !destDir.isDirectory()){
            	Log.e(TAG, "create directory error,dir: " + destFile.getParent());
            	return "";
            }
            try {
                // The boolean result is ignored; only an IOException aborts creation.
                destFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "create file error,IOException: " + e.toString());
                return "";
            }
            
        }else if(destFile.isDirectory()){
        	// A path naming an existing directory is rejected before any native call.
        	Log.e(TAG, "file path already exists,but it's a directory.");
            return "";
        }

        // 如果没有指定录制ID
        if (invaldString(inputRecorderId)) {
            Log.i(TAG, "createRecorder, inputRecorderId is invalid,so create a uuid .");
            inputRecorderId = UUID.randomUUID().toString();
        }
        // File recorders add no entry to recId2StreamOuts, so stopRecorder for such an id only
        // calls native stop.
        int rv = nativecreateRecorder(filePath, inputRecorderId);
        if (rv != 0) {
            Log.e(TAG, "createRecorder failed, return empty string .");
            return "";
        }
        return inputRecorderId;
    }

    public int selectVideo4Recorder(String recorderId, String videoId) {
        Log.i(TAG, "selectVideo4Recorder, recorderId:" + recorderId + " deviceId:" + videoId);

        // A null or empty id returns -1 at once, without reaching native code; the two select
        // methods that follow do the same.
        if (invaldString(recorderId)) {
            Log.e(TAG, "selectVideo4Recorder, recorderId is invalid.");
            return -1;
        }
        if (invaldString(videoId)) {
            Log.e(TAG, "selectVideo4Recorder, deviceId is invalid.");
            return -1;
        }

        return nativeselectVideo4Recorder(recorderId, videoId);
    }

    public int selectAudio4Recorder(String recorderId, String audioId) {
        Log.i(TAG, "selectAudio4Recorder, recorderId:" + recorderId + " userId:" + audioId);

        if (invaldString(recorderId)) {
            Log.e(TAG, "selectAudio4Recorder, recorderId is invalid.");
            return -1;
        }

        // audioId is not validated and is passed to native code as given, including null or empty.
        return nativeselectAudio4Recorder(recorderId, audioId);
    }

    public int selectAllAudio4Recorder(String recorderId) {
        Log.i(TAG, "selectAllAudio4Recorder, recorderId:" + recorderId);

        if (invaldString(recorderId)) {
            Log.e(TAG, "selectAllAudio4Recorder, recorderId is invalid.");
            return -1;
        }

        return nativeselectAllAudio4Recorder(recorderId);
    }

    public int selectAllAudioWithoutMe4Recorder(String recorderId) {
        Log.i(TAG, "selectAllAudioWithoutMe4Recorder, recorderId:" + recorderId);

        if (invaldString(recorderId)) {
            Log.e(TAG, "selectAllAudioWithoutMe4Recorder, recorderId is invalid.");
            return -1;
        }

        return nativeselectAllAudioWithoutMe4Recorder(recorderId);
    }

    public int stopRecorder(String recorderId) {
        Log.i(TAG, "stopRecorder, recorderId:" + recorderId);

		if (invaldString(recorderId)) {
			Log.e(TAG, "stopRecorder, recorderId is invalid.");
			return -1;
		}

        // Native stop runs first, and its rv is returned whether or not a handle is freed
        // afterwards.
        int rv = nativestopRecorder(recorderId);

		if (!recId2StreamOuts.containsKey(recorderId)) {
			return rv;
		}

		long outHandle = recId2StreamOuts.get(recorderId);
		// createRecorder2 never stores a zero handle, because it returns early when the native
		// create yields 0.
		if (0 != outHandle) {
			nativeFreeStreamOutListener(outHandle);
		}
		recId2StreamOuts.remove(recorderId);
		return rv;
    }

    public int stopRecorderAll() {
        Log.i(TAG, "stopRecorderAll");
        int rv = nativestopRecorderAll();
		// After native stop-all, every tracked handle is freed and the map is emptied, so a second
		// call frees nothing.
		for (Map.Entry<String, Long> entry : recId2StreamOuts.entrySet()) {
			nativeFreeStreamOutListener(entry.getValue());
		}
		recId2StreamOuts.clear();
        return rv;
    }

    private boolean invaldString(String s) {
        // Only null and "" count as invalid; a whitespace-only string such as " " is accepted.
        if (s == null || s.isEmpty() || s.equals("")) {
            return true;
        }
        return false;
    }

    public static interface StreamOutListener {
        void videoStreamOut(String stream_id, long timestamp, int width, int height, boolean isKeyframe, byte[] stream,
                int length);

        void audioStreamOut(String stream_id, long timestamp, int samples, int bits, byte[] stream,
                int length);

    }

    private native int nativecreateRecorder(String filePath, String recorderId);

    private native int nativeselectVideo4Recorder(String recorderId, String videoId);

    private native int nativeselectAudio4Recorder(String recorderId, String audioId);

    private native int nativeselectAllAudio4Recorder(String recorderId);

    private native int nativeselectAllAudioWithoutMe4Recorder(String recorderId);

    private native int nativestopRecorder(String recorderId);

    private native int nativestopRecorderAll();

    /**
     * Static natives, so the stream-out handle does not depend on this instance's nativeobj.
     */
    private native static long nativeCreateStreamOutListener(StreamOutListener out);

    private native static void nativeFreeStreamOutListener(long handle);

    private native int nativecreateRecorder2(long nativeStreamOutListener, String inputRecorderId);

    private static final String TAG = "MLocalRecord";

	/**
	 * Maps a recorder id to its native stream-out handle; the LinkedHashMap makes stopRecorderAll
	 * free the handles in creation order.
	 */
	private Map<String, Long> recId2StreamOuts = new LinkedHashMap<String, Long>();

}
