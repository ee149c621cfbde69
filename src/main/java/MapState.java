import javax.microedition.lcdui.Graphics;

/**
 * The fog over the map and the level's decorations. A cell is revealed or hidden; hidden cells
 * below the surface are painted as fog.
 */
public final class MapState {
    private GameMap map;
    /**
     * Arrays are empty until load, so update before a load does nothing.
     */
    private boolean[] revealed = new boolean[0];
    // per decoration: its tile, the centring margin added, and whether it is a rock
    private int[] tiles = new int[0];
    private boolean[] rocks = new boolean[0];
    private Sprite[] sprites = new Sprite[0];

    void load(GameMap map, MapData[] objects, int playerTile, int margin) {
        this.map = map;
        revealed = new boolean[map.getTileCount()];
        // A null object array counts as no decorations.
        int count = objects == null ? 0 : objects.length;
        tiles = new int[count];
        rocks = new boolean[count];
        sprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            int x;
            int y;
            int spriteId;
            // Kind 0 is a Rock and 1 a Gem; any other kind is a Pickup, as in ObjectLayer.
            if (objects[i].kind == 0) {
                Rock rock = (Rock) objects[i].payload;
                x = rock.x;
                y = rock.y;
                spriteId = rock.spriteId;
            } else if (objects[i].kind == 1) {
                Gem gem = (Gem) objects[i].payload;
                x = gem.x;
                y = gem.y;
                spriteId = gem.spriteId;
            } else {
                Pickup pickup = (Pickup) objects[i].payload;
                x = pickup.x;
                y = pickup.y;
                spriteId = pickup.spriteId;
            }
            // Stored as a flat cell index with the margin added to the column. For example, x 3,
            // margin 2 and row 4 of 20 columns give 85.
            tiles[i] = x + margin + y * map.getColumns();
            rocks[i] = objects[i].kind == 0;
            sprites[i] = SpriteLoader.getAnimation(spriteId);
            // Each decoration's animation starts here.
            sprites[i].play(0, -1, false);
        }
        // The surface rows are always in sight.
        for (int i = 0; i < revealed.length; i++) {
            // The first five rows start revealed; with 20 columns, that is cells 0 to 99.
            revealed[i] = i < map.getColumns() * 5;
        }
        // Uncovers the 5 by 5 square around the player's tile.
        uncover(playerTile);
    }

    boolean isHidden(int index) {
        return !revealed[index];
    }

    /**
     * True once the cell is revealed.
     */
    boolean isCovered(int index) {
        return revealed[index];
    }

    void reveal(int index) {
        revealed[index] = true;
    }

    void conceal(int index) {
        revealed[index] = false;
    }

    /**
     * Reveals the cells within two tiles.
     */
    void uncover(int index) {
        int columns = map.getColumns();
        // The square starts two columns left and two rows up. For example, index 45 with 20
        // columns covers columns 3 to 7 and rows 0 to 4.
        map.reveal(index % columns - 2, index / columns - 2, 5, 5);
    }

    /**
     * A cell that is open, or the player's, shows itself and its four neighbours.
     */
    void refresh(int index) {
        int columns = map.getColumns();
        // A tile type below 30 passes as well, even where the cell is not open.
        if (map.isOpen(index % columns, index / columns) || map.getTileType(index) < 30) {
            // A plus shape: a row of three, then a column of three; the centre is revealed twice.
            map.reveal(index % columns - 1, index / columns, 3, 1);
            map.reveal(index % columns, index / columns - 1, 1, 3);
        }
    }

    void paintCell(Graphics g, int index, int x, int y) {
        // Revealed cells are left unpainted so the tile beneath shows.
        if (!revealed[index]) {
            g.setColor(0x2a1a0e);
            g.fillRect(x, y, 28, 28);
        }
    }

    void paintBackground(Graphics g) {
        paintObjects(g, true);
    }

    void paintForeground(Graphics g) {
        paintObjects(g, false);
    }

    private void paintObjects(Graphics g, boolean rocks) {
        int columns = map.getColumns();
        for (int i = 0; i < tiles.length; i++) {
            // Rocks are drawn only in the background pass, all others in the foreground pass.
            // Decorations on hidden cells are skipped.
            if (this.rocks[i] == rocks && revealed[tiles[i]]) {
                // The +14 centres the sprite in its 28 px tile. For example, tile 85 of 20 columns
                // draws at x 154 minus viewX.
                sprites[i].draw(g, tiles[i] % columns * 28 + 14 - map.getViewX(), tiles[i] / columns * 28 + 14 - map.getViewY());
            }
        }
    }

    void update(int dt) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].update(dt);
        }
    }
}
