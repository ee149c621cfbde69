import javax.microedition.lcdui.Image;

/**
 * Stand-in for the advert portal, which is not part of this game. It has no links to show, so
 * the advert screens end at once and the menu items that lead to them stay hidden.
 */
public final class AdManager implements Runnable {
    static int adCount;
    static int adIndex;
    static int adTimer;
    static int linkIndex;
    static int savedIndex;
    static int targetId;
    static int[][] adSettings;
    static Container[] adScreens;
    static Container currentAd;
    static Container splashScreen;
    static Container errorScreen;
    static Image arrowLeft;
    static Image arrowRight;
    static String currentLink;
    static String[] linkUrls = new String[0];
    static boolean loading;
    static boolean fetchDone;

    /**
     * The portal would build its advert screens from these; the stand-in keeps no links.
     */
    static void configure(int[] ids, int[] widths, int[] kinds, int[] heights, String[] links, int titleId, int buttonId) {
        adCount = 0;
        linkUrls = new String[0];
    }

    public AdManager() {
    }

    /**
     * The portal fetches the chosen link here; the stand-in has nothing to fetch.
     */
    public void run() {
    }
}
