import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: the MIDlet, started as MicroEmulator starts it, gets through splash and loading. */
public class StartTest {
    @Test
    public void reachesMainMenuWithoutErrors() {
        EmulatorHarness.start();
        EmulatorHarness.waitFor("state", 5, 20000);
        EmulatorHarness.waitFor("menuShown", 1, 5000);
        // The ints widen to the double overload with delta 2, so loadProgress may be anything from
        // 28 to 32.
        assertEquals(30, EmulatorHarness.getInt("loadProgress"), 2);
        assertTrue(EmulatorHarness.getInt("running") == 1);
        assertEquals("", EmulatorHarness.errors());
    }
}
