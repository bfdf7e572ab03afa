/*
 * Screen module of a room, built on the native handle the room supplies.
 */
package cn.priladex.avd;

/**
 * The screen module of a room.
 */
public class MScreen extends Module {
    /**
     * The native handle comes from the owning room's native object, so the room must still hold it
     * when the module is created.
     */
    protected MScreen(Room room) {
        super(room, Type.screen, room.nativegetMScreen());
    }
}
