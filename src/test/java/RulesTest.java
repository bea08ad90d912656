/*
 * Calls the game's rule, path and save routines directly on one booted Phone, after initPlayers
 * has set the actors from startTable. The tests share that phone's statics, so the rule test puts
 * actor 3's state back before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    static Phone phone;

    @BeforeClass
    public static void boot() throws Exception {
        phone = new Phone();
        phone.call("Actor", "initPlayers", phone.get("Startup", "startTable"));
    }

    boolean matches(int action, int actor, int arg) throws Exception {
        // Rules are matched against GameScreen.actionArgs: action, actor and argument. matched is
        // cleared first, so a result left by an earlier call cannot pass.
        int[] args = (int[]) phone.get("GameScreen", "actionArgs");
        args[0] = action;
        args[1] = actor;
        args[2] = arg;
        phone.type("Actor").getField("matched").setBoolean(null, false);
        phone.call("Actor", "updateMatch");
        return (Boolean) phone.get("Actor", "matched");
    }

    void setActor(int i, String field, int value) throws Exception {
        Object actor = ((Object[]) phone.get("GameScreen", "sprites"))[i];
        actor.getClass().getField(field).setInt(actor, value);
    }

    @Test
    public void aRuleMatchesOnlyItsActionArgumentAndActorState() throws Exception {
        assertTrue(matches(1, 3, 0));
        // Action 1 on actor 3 with argument 0 matches rule 0 at the start state 3, and fails once
        // actor 3's state is 6.
        assertEquals(0, phone.num("Actor", "matchIndex"));
        assertFalse(matches(1, 3, 1));
        assertFalse(matches(3, 3, 0));
        setActor(3, "state", 6);
        assertFalse(matches(1, 3, 0));
        // Restores startTable's state 3 for the other tests, which share this phone.
        setActor(3, "state", 3);
    }

    @Test
    public void aPathIsWalkedInReverseFromItsSecondPlace() throws Exception {
        phone.type("GameScreen").getField("lastMapId").setInt(null, 2);
        // With lastMapId 2, collectExits(1) and findLinks(2) both give six points (200 - 32 i,
        // 50): 200, 168, 136, 104, 72, 40.
        short[][] points = (short[][]) phone.call("Actor", "collectExits", 1);
        short[][] links = (short[][]) phone.call("Actor", "findLinks", 2);
        for (int i = 0; i < 6; ++i) {
            assertArrayEquals(new short[] {(short) (200 - 32 * i), 50}, points[i]);
            assertArrayEquals(points[i], links[i]);
        }
    }

    @Test
    public void savedValuesAreReadBackAndTheMapSavesTheSceneItWasOpenedFrom() throws Exception {
        setActor(0, "mapId", 82);
        setActor(1, "mapId", 7);
        phone.type("GameScreen").getField("lastMapId").setInt(null, 2);
        byte[][] saved = (byte[][]) phone.call("RecordStoreManager", "collectState");
        assertEquals(82, saved[0][1]);
        // Row 1 keeps lastMapId 2, not modeSprite's 7, and row 27 starts with its id.
        assertEquals(2, saved[1][1]);
        assertEquals(27, saved[27][0]);
        // The rows are copied so the comparison does not depend on whether saving or loading
        // reuses the arrays it was given.
        saved = copy(saved);
        // The cast keeps the array as one argument to Phone.call instead of spreading it over the
        // varargs.
        phone.call("RecordStoreManager", "saveRecords", (Object) saved);
        byte[][] read = (byte[][]) phone.call("RecordStoreManager", "loadRecords");
        for (int i = 0; i < 28; ++i) {
            assertArrayEquals(saved[i], read[i]);
        }
    }

    static byte[][] copy(byte[][] values) {
        byte[][] copy = new byte[values.length][];
        for (int i = 0; i < values.length; ++i) {
            copy[i] = values[i].clone();
        }
        return copy;
    }
}
