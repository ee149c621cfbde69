import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMenuItemsLeadToTheirScreensAndBackReturns() throws Exception {
        Phone.start();
        assertEquals(0, Phone.screen());
        // Options, then Back
        Phone.openOptions();
        assertTrue(Phone.waitFor(4));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(0));
        // the trial item, first on the menu, answers not purchased and returns
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(30));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(0));
        assertEquals(Boolean.FALSE, Phone.call(Phone.get(Phone.game(), "actionMenu"), "handleKey", new Object[] {new Integer(3)}));
        // Exit, last on the menu, ends the MIDlet
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 500);
        assertTrue(GameMidlet.midlet.quitRequested);
    }
}
