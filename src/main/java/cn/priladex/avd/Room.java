/*
 * Registry of native rooms by id. obtain creates a room and its native object on first request and
 * returns the cached instance afterwards. destoryRoom takes the room out of the registry, disposes
 * its modules and releases the native object. getModule falls back to Module.createModule but
 * never stores the result itself; only addModule fills the map, so a module is reused only once it
 * has been added.
 */
package cn.priladex.avd;

import android.util.Log;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * A room of the engine by id, holding the room's modules. Instances are shared through obtain
 * until destoryRoom disposes their modules and releases the native object.
 */
public class Room {
    private static final String TAG = "Room";

    static {
        // AVDEngine loads the native library, which the constructor needs.
        AVDEngine.instance();
    }

    /**
     * Livecast.setOption/getOption send the ordinal to native code.
     */
    public enum Option {
        ro_video_resolution, ro_video_fps, ro_video_bitrate
    }

    /**
     * Returns the room for roomId, or null while the engine does not work.
     */
    public static Room obtain(String roomId) {
        Log.d(TAG, "obtain, roomId:" + roomId);
        // Lookup and creation happen under one lock, so concurrent obtain calls for the same id
        // get the same Room.
        synchronized (rooms) {
            Room room = rooms.get(roomId);
            if (null == room) {
                try {
                    // The constructor throws when the native object is 0; obtain then returns null
                    // and caches nothing, so a later call tries again.
                    room = new Room(roomId);
                } catch (Exception e) {
                    Log.e(TAG, "obtain, new Room exception:" + e.toString());
                    return null;
                }
                rooms.put(roomId, room);
            }
            return room;
        }
    }

    public static void destoryRoom(Room room) {
        Log.i(TAG, "destoryRoom, room:" + room);
        if (null == room)
            return;
        synchronized (rooms) {
            // Removed first, so an obtain during or after teardown creates a fresh room instead of
            // returning this one.
            rooms.remove(room.roomId);
        }
        // Modules are disposed before the native release, because their handles come from this
        // room's native object.
        for (Module module : room.modules.values()) {
            module.dispose();
        }
        room.modules.clear();
        // Zeroing the handle makes a second destoryRoom on the same instance release nothing.
        if (0 != room.nativeobj) {
            nativerelease(room.nativeobj);
            room.nativeobj = 0;
        }
    }

    /**
     * Creates the module through Module.createModule on first use.
     */
    protected Module getModule(Module.Type type) {
        Module module = modules.get(type);
        if (null == module) {
            // Not put into modules here; caching depends on addModule being called.
            module = Module.createModule(this, type);
        }
        return module;
    }

    protected void addModule(Module module) {
        modules.put(module.getType(), module);
    }

    private Room(String roomId) {
        this.roomId = roomId;
        nativeobj = nativeobtain(roomId);
        if (0 == nativeobj) {
            throw new RuntimeException("Failed to Create Room!");
        }
    }

    private static native long nativeobtain(String roomId);
    private static native void nativerelease(long handle);

    protected native long nativegetMUserManager();
    protected native long nativegetMChat();
    protected native long nativegetMAudio();
    protected native long nativegetMVideo();
    protected native long nativegetMScreen();
    protected native long nativegetMLocalRecord();

    private static final Map<String, Room> rooms = new HashMap<String, Room>();
    private final String roomId;
    /**
     * Keyed by module type, so a room holds at most one module of each type.
     */
    private final Map<Module.Type, Module> modules = new EnumMap<Module.Type, Module>(Module.Type.class);
    private long nativeobj = 0; /*native c++ object long handle*/
}
