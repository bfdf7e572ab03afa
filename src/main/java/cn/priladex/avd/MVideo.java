/*
 * Video module of a room, built on the native handle the room supplies.
 */
package cn.priladex.avd;

/**
 * The video module of a room.
 */
public class MVideo extends Module {
    /**
     * The native handle comes from the owning room's native object, so the room must still hold it
     * when the module is created.
     */
    protected MVideo(Room room) {
        super(room, Type.video, room.nativegetMVideo());
    }
}
