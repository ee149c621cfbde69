import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The job first: the rules then reopen its shop with other funds and stages.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * Runs once before all tests; currentStage must be 0 before playStage, so play begins on that
     * stage.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        GameScreen2.currentStage = 0;
        Phone.playStage();
    }

    /**
     * Looks the field up again on every call, so a test always gets the object the game screen
     * holds now.
     */
    private static ItemMenu shop() throws Exception {
        return (ItemMenu) Phone.get(Phone.gameScreen(), "shopMenu");
    }

    private static ItemList bar() throws Exception {
        return (ItemList) Phone.get(Phone.gameScreen(), "itemBar");
    }

    private static int gameState() throws Exception {
        return ((Integer) Phone.get(Phone.gameScreen(), "gameState")).intValue();
    }

    @Test
    public void buysABombInTheShopAndBlastsWithItFromTheItemBar() throws Exception {
        Phone.digAndCashIn();
        Phone.press(Phone.FIRE, 1000);
        assertEquals(3, gameState());
        Phone.press(Phone.FIRE, 1500);
        ItemMenu shop = shop();
        // The selected slot holds item 0, whose count on the item bar is counts[0].
        assertEquals(0, shop.slotIds[shop.selected]);
        assertEquals(3000, shop.funds);
        int bombs = bar().counts[0];
        // Buying takes funds from 3000 to 2500, so this item costs 500 here; its stock,
        // itemData[0][1], reads 1 after the purchase.
        Phone.press(Phone.LEFT_SOFT, 1500);
        assertEquals(2500, shop.funds);
        assertEquals(1, shop.itemData[0][1]);
        assertEquals(bombs + 1, bar().counts[0]);
        Phone.press(Phone.RIGHT_SOFT, 1500);
        assertEquals(1, gameState());
        // down the shaft dug before, then the item bar: the small bomb blasts the row
        Phone.hold(Phone.RIGHT, 400);
        Phone.hold(Phone.RIGHT, 400);
        Phone.hold(Phone.DOWN, 400);
        Phone.hold(Phone.DOWN, 400);
        Thread.sleep(1000);
        GameMap map = (GameMap) Phone.get(Phone.gameScreen(), "map");
        int row = ((Unit) Phone.get(Phone.gameScreen(), "player")).getTileY();
        // Counts open tiles on the player's row before the blast; the second loop subtracts the
        // count after it. With 3 open before and 5 after, open ends at -2, so the test passes only
        // if more tiles opened.
        int open = 0;
        for (int column = 0; column < map.getColumns(); column++) {
            open += map.isOpen(column, row) ? 1 : 0;
        }
        Phone.press(Phone.RIGHT_SOFT, 600);
        assertTrue(bar().isActive());
        // Steps right until slot 0 is selected; this loops forever if the bar never reaches slot
        // 0.
        while (bar().selected != 0) {
            Phone.press(Phone.RIGHT);
        }
        // Using the selected item takes the count back to its value before the purchase.
        Phone.press(Phone.LEFT_SOFT, 2000);
        assertEquals(bombs, bar().counts[0]);
        for (int column = 0; column < map.getColumns(); column++) {
            open -= map.isOpen(column, row) ? 1 : 0;
        }
        assertTrue(open < 0);
    }

    @Test
    public void tooLittleGoldBuysNothingAndSoldOutStopsBuying() throws Exception {
        ItemList items = bar();
        ItemMenu shop = shop();
        // The second argument becomes shop.funds. With 400 the bomb cannot be bought, so funds and
        // count stay unchanged and a popup is set.
        shop.open(0, 400, 0, 0, items, Phone.gameScreen());
        int count = items.counts[0];
        assertFalse(shop.canUse(0));
        shop.activate(0, (byte) 0);
        assertEquals(400, shop.funds);
        assertEquals(count, items.counts[0]);
        assertNotNull(shop.popup);
        shop.open(0, 100000, 0, 0, items, Phone.gameScreen());
        // Each activate lowers the stock by one; once it is 0, canUse is false and a further
        // activate leaves funds untouched.
        while (shop.itemData[0][1] > 0) {
            shop.activate(0, (byte) 0);
        }
        int funds = shop.funds;
        assertFalse(shop.canUse(0));
        shop.activate(0, (byte) 0);
        assertEquals(funds, shop.funds);
    }

    @Test
    public void upgradesAreOfferedOnHiddenStagesOneLevelAtATimeUpToTheirCap() throws Exception {
        ItemMenu shop = shop();
        // Starts from level 0, so the first upgrade offered is id 11.
        GameScreen.capacityLevel = 0;
        for (int level = 0; level < 3; level++) {
            shop.open(0, 100000, 0, 28, bar(), Phone.gameScreen());
            // Keeps the last slot with an id in 11..13; if none is found, slot stays -1 and
            // slotIds[-1] throws.
            int slot = -1;
            for (int i = 0; i < shop.slotIds.length; i++) {
                if (shop.slotIds[i] >= 11 && shop.slotIds[i] <= 13) {
                    slot = i;
                }
            }
            // Only the next level is offered. At level 1, after buying 11 raised capacityLevel to
            // 1, the slot holds 12, priced at upgradePrices[1].
            assertEquals(11 + level, shop.slotIds[slot]);
            assertEquals(GameTables.upgradePrices[level], shop.itemData[11 + level][0]);
            shop.selected = slot;
            shop.activate(11 + level, (byte) 0);
            assertEquals(level + 1, GameScreen.capacityLevel);
        }
        // After three purchases, no id in 11..13 is offered even with ample funds.
        shop.open(0, 100000, 0, 28, bar(), Phone.gameScreen());
        for (int i = 0; i < shop.slotIds.length; i++) {
            assertFalse(shop.slotIds[i] >= 11 && shop.slotIds[i] <= 13);
        }
        // With 2 as the fourth argument, ids 14..19 are not offered.
        shop.open(0, 100000, 0, 2, bar(), Phone.gameScreen());
        for (int i = 0; i < shop.slotIds.length; i++) {
            assertFalse(shop.slotIds[i] >= 14 && shop.slotIds[i] <= 19);
        }
    }
}
