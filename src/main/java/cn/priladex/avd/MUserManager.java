/*
 * Room module that answers user lookups through native calls on the room's native user manager,
 * returning User objects and the id of the self user. Both queries answer from native state, so
 * their results change as users join or are created.
 */
package cn.priladex.avd;

/**
 * The users of a room: the self user that joined it and the users created in it.
 */
public class MUserManager extends Module {
    protected MUserManager(Room room) {
        super(room, Type.usermanager, room.nativegetMUserManager());
    }

    /**
     * Returns null when the room knows no user with that id.
     */
    public User getUser(String userId) {
        return nativegetUser(userId);
    }

    /**
     * Returns null before a user has joined the room.
     */
    public String getSelfUserId() {
        return nativegetSelfUserId();
    }

    private native User nativegetUser(String userId);
    private native String nativegetSelfUserId();
}
