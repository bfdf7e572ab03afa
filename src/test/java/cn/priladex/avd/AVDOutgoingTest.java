/*
 * Checks AVDOutgoing end to end: every call's result also arrives as a callback, which the
 * listener records as one string in events, in call order. Assertions run after Loop.idle, so they
 * pass only once the queued callbacks have run. setUp starts the engine and sets the listener.
 * tearDown clears the listener and uninitializes the engine, so users created in one test are gone
 * in the next.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AVDOutgoingTest {
    private final List<String> events = new ArrayList<String>();
    /**
     * Each callback is flattened to a single string so a whole sequence compares in one
     * assertEquals; onGetOutgoingUsers appends id:name for each user in list order.
     */
    private final AVDOutgoing.Listener listener = new AVDOutgoing.Listener() {
        @Override
        public void onCreateOutgoingUser(int result, String room_id, String user_id, String user_address) {
            events.add("create " + result + " " + room_id + " " + user_id + " " + user_address);
        }

        @Override
        public void onDestoryOutgoingUser(int result, String room_id, String user_id, String user_address) {
            events.add("destory " + result + " " + room_id + " " + user_id + " " + user_address);
        }

        @Override
        public void onGetOutgoingUsers(int result, String room_id, List<User> users) {
            StringBuilder s = new StringBuilder("get " + result + " " + room_id);
            for (User user : users)
                s.append(" ").append(user.getUserId()).append(":").append(user.getUserName());
            events.add(s.toString());
        }
    };
    private final AVDOutgoing outgoing = AVDOutgoing.instance();

    @Before
    public void setUp() {
        Loop.initEngine();
        outgoing.setListener(listener);
    }

    @After
    public void tearDown() {
        // The singleton outlives the test, so its listener is cleared before the engine goes down.
        outgoing.setListener(null);
        AVImporter.uninitEngine();
    }

    @Test
    public void createdUsersAreListedUntilDestroyed() {
        outgoing.createOutgoingUser("r1", new User("u1", "Ann"), "a1", "ann", "");
        outgoing.createOutgoingUser("r1", new User("u2", "Bob"), "a2", "bob", "");
        outgoing.getOutgoingUsers("r1");
        outgoing.destoryOutgoingUser("r1", "u1", "a1");
        outgoing.getOutgoingUsers("r1");
        Loop.idle();
        // Callbacks keep the call order, the list follows creation order, and after u1 is
        // destroyed only u2:Bob remains.
        assertEquals(List.of("create 0 r1 u1 a1", "create 0 r1 u2 a2", "get 0 r1 u1:Ann u2:Bob",
                "destory 0 r1 u1 a1", "get 0 r1 u2:Bob"), events);
    }

    @Test
    public void duplicatesAndUnknownUsersAnswerNonzero() {
        outgoing.createOutgoingUser("r1", new User("u1", "Ann"), "a1", "ann", "");
        // The same user id twice in one room is refused with a nonzero code.
        int twice = outgoing.createOutgoingUser("r1", new User("u1", "Ann"), "a1", "ann", "");
        int unknown = outgoing.destoryOutgoingUser("r1", "u9", "a9");
        assertNotEquals(0, twice);
        assertNotEquals(0, unknown);
        Loop.idle();
        // Refused calls still call back, carrying the same code they returned.
        assertEquals(List.of("create 0 r1 u1 a1", "create " + twice + " r1 u1 a1", "destory " + unknown + " r1 u9 a9"), events);
    }

    @Test
    public void aReleasedListenerHearsNothingUntilSetAgain() {
        // Without a listener the user is still created, and its callback is dropped rather than
        // kept for the next listener.
        outgoing.setListener(null);
        outgoing.createOutgoingUser("r1", new User("u1", "Ann"), "a1", "ann", "");
        Loop.idle();
        assertEquals(List.of(), events);
        outgoing.setListener(listener);
        outgoing.getOutgoingUsers("r1");
        Loop.idle();
        // Only the get after re-registering is heard, and it proves u1 exists.
        assertEquals(List.of("get 0 r1 u1:Ann"), events);
    }
}
