/*
 * Checks the user lookups that Module offers, through the room's record module. The self id comes
 * from the user who joined r1, and other users come from createOutgoingUser. Device ids such as
 * u1_cam carry their owner's user id before the underscore.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    private Room room;
    private Module module;

    @Before
    public void setUp() {
        Loop.initEngine();
        room = Room.obtain("r1");
        module = MLocalRecord.getRecord(room);
    }

    @After
    public void tearDown() {
        Room.destoryRoom(room);
        AVImporter.uninitEngine();
    }

    @Test
    public void ownersAndSelfComeFromTheRoomsUsers() {
        // No user has joined yet, so there is no self id.
        assertNull(module.getUserManager().getSelfUserId());
        AVImporter.obtain("r1").join(new User("u1", "Ann"), null);
        AVDOutgoing.instance().createOutgoingUser("r1", new User("u2", "Bob"), "a2", "bob", "");

        assertEquals("u1", module.getUserManager().getSelfUserId());
        assertEquals("Bob", module.getUserManager().getUser("u2").getUserName());
        assertEquals("Ann", module.getOwnerName("u1_cam"));
        assertEquals("Bob", module.getOwnerName("u2_cam"));
        assertTrue(module.isSelfUser("u1"));
        assertTrue(module.isSelfDevice("u1_cam"));
    }

    @Test
    public void ownerAndSelfRules() {
        AVImporter.obtain("r1").join(new User("u1", "Ann"), null);
        assertNull(module.getOwnerName("u9_cam"));
        // A bare user id has no device part, and so no owner.
        assertNull(module.getOwnerName("u1"));
        // Only the last underscore segment is cut: u1_cam_0 gives u1_cam.
        assertEquals("u1_cam", module.getOwnerId("u1_cam_0"));
        // User ids match self ignoring case, but device ids do not, as U1_cam shows. u12_cam fails
        // because the owner part must be exactly u1.
        assertTrue(module.isSelfUser("U1"));
        assertFalse(module.isSelfUser("u2"));
        assertFalse(module.isSelfUser(null));
        assertFalse(module.isSelfDevice("u12_cam"));
        assertFalse(module.isSelfDevice("U1_cam"));
        assertFalse(module.isSelfDevice(null));
    }
}
