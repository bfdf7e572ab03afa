/*
 * Base class for the modules of a room. It holds the room, the module type and a native pointer,
 * and builds and registers the subclass that matches a Type. It also resolves device ids of the
 * form owner_suffix to the user who owns them.
 */
package cn.priladex.avd;

public class Module {

    protected enum Type {
        usermanager, chat, audio, video, screen, localrecord
    }

    protected Module(Room room, Type type, long nativeobj) {
        this.type = type;
        this.room = room;
        this.nativeobj = nativeobj;
    }

    protected Type getType() {
        return type;
    }

    /**
     * Each of the six Type values maps to one subclass, so for those values a module is always
     * built and added to the room before it is returned.
     */
    protected static Module createModule(Room room, Type type) {
        Module module = null;
        switch (type) {
            case usermanager:
                module = new MUserManager(room);
                break;
            case chat:
                module = new MChat(room);
                break;
            case audio:
                module = new MAudio(room);
                break;
            case video:
                module = new MVideo(room);
                break;
            case screen:
                module = new MScreen(room);
                break;
            case localrecord:
                module = new MLocalRecord(room);
                break;
        }
        if (null != module)
            room.addModule(module);
        return module;
    }

    protected void dispose() {
    }

    public Room getRoom() {
        return room;
    }

    public MUserManager getUserManager() {
        return (MUserManager) room.getModule(Type.usermanager);
    }

    public String getOwnerId(String id) {
        if (null == id)
            return null;
        // The owner is the text before the last underscore: "u1_cam_0" gives "u1_cam", and an id
        // with no underscore gives null.
        int end = id.lastIndexOf('_');
        if (end < 0 || end >= id.length())
            return null;
        return id.substring(0, end);
    }

    public String getOwnerName(String id) {
        // A null owner id is passed on to getUser as is.
        User user = getUserManager().getUser(getOwnerId(id));
        if (null == user)
            return null;
        return user.getUserName();
    }

    public boolean isSelfUser(String id) {
        if (null == id)
            return false;

        String uid = getUserManager().getSelfUserId();
        // Unlike isSelfDevice, this comparison ignores case, so "U1" matches the self id "u1".
        if (id.equalsIgnoreCase(uid))
            return true;
        return false;
    }

    public boolean isSelfDevice(String deviceId) {
        if (null == deviceId)
            return false;

        // Case-sensitive test of the owner id: with self id "u1", "u1_0" counts as a self device
        // and "u12_0" does not.
        String uid = getUserManager().getSelfUserId();
        return uid.equals(getOwnerId(deviceId));
    }

    private static final String TAG = "Module";
    private Type type;
    private Room room;
    protected long nativeobj;
}
