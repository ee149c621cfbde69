import javax.microedition.lcdui.Graphics;

/**
 * Falling rock in a region of the level. An open cell there with solid cells above and below
 * takes a slot when the player passes; the game counts the slot's timer up with each move, and
 * at 20 the ceiling falls in, one cell every delay ms at the most. rate is the chance in percent
 * that a passing takes a slot.
 */
public final class Explosions {
    public int[] positions = new int[20];
    public int[] timers = new int[20];
    private final int mapWidth;
    private final int rate;
    private final int delay;
    private final int minX;
    private final int maxX;
    private final int minY;
    private final int maxY;
    private int elapsed;

    public Explosions(int mapWidth, int[] data, int rate, int delay, int minX, int maxX, int minY, int maxY, int margin) {
        this.mapWidth = mapWidth;
        this.rate = rate;
        this.delay = delay;
        // margin shifts only the column bounds.
        this.minX = minX + margin;
        this.maxX = maxX + margin;
        this.minY = minY;
        this.maxY = maxY;
        for (int i = 0; i < 20; i++) {
            positions[i] = -1;
        }
    }

    /**
     * Gives the open cell at (col, row), inside the region, a slot starting at startTimer; a
     * shield keeps the rock up.
     */
    public void trigger(GameMap map, int startTimer, int col, int row, boolean shielded) {
        int tile = col + row * mapWidth;
        // The rate roll applies only to a new passing with startTimer 0. A nonzero start always
        // takes a slot when the cell qualifies.
        if (shielded || col < minX || col > maxX || row < minY || row > maxY || !map.isOpen(col, row)
                || !map.isWalkableAt(col, row - 1) || !map.isWalkableAt(col, row + 1)
                || startTimer == 0 && GameTimer.nextRandom() % 100 >= rate) {
            return;
        }
        int free = -1;
        // A tile has at most one slot; a repeat keeps the larger timer. A new tile takes the
        // lowest free slot, and is dropped when all 20 are full.
        for (int i = 19; i >= 0; i--) {
            if (positions[i] == tile) {
                timers[i] = Math.max(timers[i], startTimer);
                return;
            }
            if (positions[i] == -1) {
                free = i;
            }
        }
        if (free != -1) {
            positions[free] = tile;
            timers[free] = startTimer;
        }
    }

    /**
     * True when a ceiling fell in: the rock above drops into the cell.
     */
    public boolean update(int dt, GameMap map, CellEffects effects) {
        elapsed += dt;
        // elapsed resets only when a ceiling falls. Once delay has passed, each call can drop one
        // cell.
        if (elapsed < delay) {
            return false;
        }
        for (int i = 0; i < 20; i++) {
            if (positions[i] != -1 && timers[i] >= 20) {
                int tile = positions[i];
                positions[i] = -1;
                elapsed = 0;
                // The cell above gives its ground and object to this cell; an object equal to the
                // ground becomes -98. The cell above becomes 9 with -98.
                int ground = map.getBackground(tile - mapWidth);
                int object = map.getTileType(tile - mapWidth);
                map.placeTile(tile, ground, object == ground ? -98 : object);
                map.placeTile(tile - mapWidth, 9, -98);
                return true;
            }
        }
        return false;
    }

    /**
     * Cracks show on the ceiling of each cell about to fall in.
     */
    public void draw(Graphics g, GameMap map) {
        g.setColor(0xffe080);
        for (int i = 0; i < 20; i++) {
            // Cracks appear from timer 10, halfway to the fall at 20.
            if (positions[i] != -1 && timers[i] >= 10) {
                // Cells are 28 pixels square, drawn relative to the view.
                int x = positions[i] % mapWidth * 28 - map.getViewX();
                int y = positions[i] / mapWidth * 28 - map.getViewY();
                g.drawLine(x + 4, y + 2, x + 14, y + 6);
                g.drawLine(x + 14, y + 6, x + 24, y + 1);
            }
        }
    }

    /**
     * Clears every slot that holds the tile.
     */
    public void remove(int tile) {
        for (int i = 0; i < 20; i++) {
            if (positions[i] == tile) {
                positions[i] = -1;
            }
        }
    }
}
