import javax.microedition.lcdui.Graphics;

/**
 * The fog over the map and the level's decorations. A cell is revealed or hidden; hidden cells
 * below the surface are painted as fog.
 */
public final class MapState {
    private GameMap map;
    private boolean[] revealed = new boolean[0];
    private MapData[] objects = new MapData[0];
    private Sprite[] sprites = new Sprite[0];

    void load(GameMap map, MapData[] objects, int playerTile, int margin) {
        this.map = map;
        revealed = new boolean[map.getTileCount()];
        this.objects = objects == null ? new MapData[0] : objects;
        sprites = new Sprite[this.objects.length];
        for (int i = 0; i < sprites.length; i++) {
            MapData object = this.objects[i];
            if (object.kind == 0) {
                ((Rock) object.payload).x += margin;
                sprites[i] = SpriteLoader.getAnimation(((Rock) object.payload).spriteId);
            } else if (object.kind == 1) {
                ((Gem) object.payload).x += margin;
                sprites[i] = SpriteLoader.getAnimation(((Gem) object.payload).spriteId);
            } else {
                ((Pickup) object.payload).x += margin;
                sprites[i] = SpriteLoader.getAnimation(((Pickup) object.payload).spriteId);
            }
            sprites[i].play(0, -1, false);
        }
        // The surface rows are always in sight.
        for (int i = 0; i < revealed.length; i++) {
            revealed[i] = i < map.getColumns() * 5;
        }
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
        map.reveal(index % columns - 2, index / columns - 2, 5, 5);
    }

    /**
     * A cell that is open, or the player's, shows itself and its four neighbours.
     */
    void refresh(int index) {
        int columns = map.getColumns();
        if (map.isOpen(index % columns, index / columns) || map.getTileType(index) < 30) {
            map.reveal(index % columns - 1, index / columns, 3, 1);
            map.reveal(index % columns, index / columns - 1, 1, 3);
        }
    }

    void paintCell(Graphics g, int index, int x, int y) {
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
        for (int i = 0; i < objects.length; i++) {
            if ((objects[i].kind == 0) == rocks) {
                int x;
                int y;
                if (objects[i].kind == 0) {
                    x = ((Rock) objects[i].payload).x;
                    y = ((Rock) objects[i].payload).y;
                } else if (objects[i].kind == 1) {
                    x = ((Gem) objects[i].payload).x;
                    y = ((Gem) objects[i].payload).y;
                } else {
                    x = ((Pickup) objects[i].payload).x;
                    y = ((Pickup) objects[i].payload).y;
                }
                if (revealed[x + y * map.getColumns()]) {
                    sprites[i].draw(g, x * 28 + 14 - map.getViewX(), y * 28 + 14 - map.getViewY());
                }
            }
        }
    }

    void update(int dt) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].update(dt);
        }
    }
}
