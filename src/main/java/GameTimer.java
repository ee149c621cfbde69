/*
 * Static helpers: a 48-bit linear congruential generator seeded from the clock, a fixed-point
 * sine-like table built once, horizontal tile drawing and grouped number formatting.
 */
import javax.microedition.lcdui.Graphics;

public final class GameTimer {

  private static short[] sineTable = null;
  private static long seed;

  /**
   * Reseeds on every call but builds the table only once; the integer rotation steps about 25/1024
   * per entry, so 256 entries span close to one full turn at an amplitude near 1024.
   */
  public static void initRandom() {
    int i = 0;
    int j = 1024;

    seed = (System.currentTimeMillis() ^ 0x5deece66dL) & 0xffffffffffffL;

    if (sineTable == null) {
      sineTable = new short[256];
      for (int k = 0; k < 256; k++) {
        sineTable[k] = (short) i;

        j -= (i * 25) >> 10;
        i += (j * 25) >> 10;
      }
    }
  }

  /**
   * Yields 24 bits, 0 to 16777215, so callers can apply % without getting negative results.
   */
  public static final int nextRandom() {
    seed = (seed * 25214903917L + 11L) & 0xffffffffffffL;
    return (int) (seed >>> 16) & 0xffffff;
  }

  // threshold is out of 1000
  public static final boolean chance(int threshold) {
    if ((nextRandom() % 1000) <= threshold) {
      return true;
    }
    return false;
  }

  public static void fillHorizontal(
      Graphics g,
      Sprite s,
      int x,
      int y,
      int width) {
    int tileWidth = s.getWidth();
    // The last tile may run past x + width: a width of 100 with 30-wide tiles draws 4 tiles.
    for (int i = x; i < x + width; i += tileWidth) {
      s.draw(g, i, y);
    }
  }

  public static String formatScore(int val) {
    return formatNumber(val, false);
  }

  public static String formatNumber(int val, boolean lbl) {
    StringBuffer sb = new StringBuffer();
    int n = val;
    // groups of three digits, separated by thousandsSeparator
    do {
      val = n % 1000;
      n /= 1000;
      if (n > 0) {
        // Inner groups are zero-padded to three digits, so 1005 becomes 1, the separator, then
        // 005.
        if (val < 10) {
          sb.insert(0, GameScreen2.thousandsSeparator + "00" + String.valueOf(val));
        } else if (val < 100) {
          sb.insert(0, GameScreen2.thousandsSeparator + "0" + String.valueOf(val));
        } else {
          sb.insert(0, GameScreen2.thousandsSeparator + String.valueOf(val));
        }
      } else {
        sb.insert(0, val);
      }
    } while (
      n != 0
    );
    if (lbl) {
      return Screen.format(
          GameScreen2.moneyFormat,
          new String[] { sb.toString() });
    }
    return sb.toString();
  }
}
