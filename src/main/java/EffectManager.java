import javax.microedition.lcdui.Graphics;

/**
 * The effects of play, in world pixels: animations that play in place, debris thrown under
 * gravity, gold chunks that fly to a point of the screen, and rising numbers.
 */
public final class EffectManager {
    // sprite of each effect type: 0-3 debris, 4 glint, 5 hit, 6 burst, 7 blast mark, 8 rock
    // burst, 9 blast, 10 spark, 15 gold chunk
    private static final int[] SPRITE_IDS = {262283, 262283, 262283, 262283, 262284, 262285, 262288, 262289, 262290, 262289,
            262290, -1, -1, -1, -1, 262283};
    /**
     * Effects beyond 64 are dropped without notice.
     */
    private static final int MAX = 64;
    private final int[] types = new int[MAX];
    private final int[] xs = new int[MAX];
    private final int[] ys = new int[MAX];
    private final int[] as = new int[MAX];
    private final int[] cs = new int[MAX];
    private final int[] ages = new int[MAX];
    private final int[] lives = new int[MAX];
    private final Sprite[] sprites = new Sprite[MAX];
    private int count;

    /**
     * The argument is not used.
     */
    public EffectManager(int unused) {
    }

    public void clear() {
        count = 0;
    }

    private void add(int type, int x, int y, int a, int c, int life, Sprite sprite) {
        if (count == MAX) {
            return;
        }
        types[count] = type;
        xs[count] = x;
        ys[count] = y;
        as[count] = a;
        cs[count] = c;
        ages[count] = 0;
        lives[count] = life;
        sprites[count++] = sprite;
    }

    /**
     * b = Integer.MAX_VALUE plays the type's animation at (x, y). b = Integer.MIN_VALUE moves it:
     * debris (0-3) flies at a, c pixels a second under gravity; a gold chunk (15) flies to the
     * screen point (a, c).
     */
    public void spawnParticle(int type, int x, int y, int a, int b, int c) {
        // type indexes SPRITE_IDS, so it must be between 0 and 15.
        Sprite sprite = SpriteLoader.getAnimation(SPRITE_IDS[type]);
        if (b == Integer.MAX_VALUE) {
            // Life is the animation's duration, so the effect ends after one play.
            add(type, x, y, 0, 0, sprite.getDuration(), sprite);
        } else {
            sprite.play(0, -1, false);
            // Gold chunks live 500 ms and debris 800 ms.
            add(type, x, y, a, c, type == 15 ? 500 : 800, sprite);
        }
    }

    /**
     * A signed number rising from (x, y): 12 points, 13 health, 16 bonus seconds, 17 an item.
     */
    public void spawn(int type, int x, int y, int value) {
        // Numbers have no sprite; a holds the value.
        add(type, x, y, value, 0, 800, null);
    }

    public void spawnHit(int x, int y) {
        spawnParticle(5, x, y, 0, Integer.MAX_VALUE, 0);
    }

    public void spawnBurst(int x, int y) {
        spawnParticle(6, x, y, 0, Integer.MAX_VALUE, 0);
    }

    public void addBlastMark(int x, int y) {
        spawnParticle(7, x, y, 0, Integer.MAX_VALUE, 0);
    }

    public void addRockBurst(int x, int y) {
        spawnParticle(8, x, y, 0, Integer.MAX_VALUE, 0);
    }

    /**
     * Returns the type of an effect that ended in this call, or -1.
     */
    public int update(int dt, boolean nearTop) {
        int ended = -1;
        // Walks backwards, because a finished entry is replaced by the last one, which has already
        // been updated. Effect order is not kept. When several end together, the lowest index is
        // reported.
        for (int i = count - 1; i >= 0; i--) {
            ages[i] += dt;
            if (sprites[i] != null) {
                sprites[i].update(dt);
            }
            if (ages[i] >= lives[i]) {
                ended = types[i];
                count--;
                types[i] = types[count];
                xs[i] = xs[count];
                ys[i] = ys[count];
                as[i] = as[count];
                cs[i] = cs[count];
                ages[i] = ages[count];
                lives[i] = lives[count];
                sprites[i] = sprites[count];
            }
        }
        return ended;
    }

    public void draw(Graphics g, int camX, int camY) {
        for (int i = 0; i < count; i++) {
            int t = ages[i];
            int type = types[i];
            int x = xs[i] - camX;
            int y = ys[i] - camY;
            if (sprites[i] == null) {
                // Numbers rise 24 pixels over their 800 ms: at t 400 they are 12 pixels up.
                GameScreen.drawFormattedNumber(g, GameScreen.bigDigits, as[i], -1, type == 12 ? '$' : type == 16 ? 'S' : ' ',
                        true, x, y - t * 24 / 800, 1);
            } else if (type == 15) {
                // Moves in a straight line to (a, c), in screen pixels, arriving at the end of its
                // life. At 250 of 500 ms, it is halfway.
                sprites[i].draw(g, x + (as[i] - x) * t / lives[i], y + (cs[i] - y) * t / lives[i]);
            } else if (type < 4) {
                // Velocity is in pixels per second, plus a drop of 200 * t² / 10^6. The division
                // after each factor keeps the product small. At t 800 the drop is 160 * 800 / 1000
                // = 128 pixels.
                sprites[i].draw(g, x + as[i] * t / 1000, y + cs[i] * t / 1000 + 200 * t / 1000 * t / 1000);
            } else {
                sprites[i].draw(g, x, y);
            }
        }
    }
}
