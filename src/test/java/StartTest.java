import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void showsTheIntroLogoThenTheLanguageListAndTheMainMenu() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(8));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(0));
    }
}
