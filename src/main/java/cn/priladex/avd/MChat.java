/*
 * Chat module of a room, built on the native handle the room supplies.
 */
package cn.priladex.avd;

/**
 * The chat module of a room.
 */
public class MChat extends Module {
    /**
     * The native handle comes from the owning room's native object, so the room must still hold it
     * when the module is created.
     */
    protected MChat(Room room) {
        super(room, Type.chat, room.nativegetMChat());
    }
}
