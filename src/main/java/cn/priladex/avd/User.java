/*
 * Id and display name of a room user, fixed at construction.
 */
package cn.priladex.avd;

/**
 * A user of a room: the one that joins (AVImporter.join) or one created in it (AVDOutgoing).
 */
public class User {
    public User(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * No setter changes these fields, so a User keeps the id and name it was built with.
     */
    private String userId;
    private String userName;
}
