/**
 * Builds a small GameMap from rows of characters, with the game's own tile set: . sky, _ surface,
 * # dirt, o tunnel, W wall, T a blast-stopping tile (23), G gold on dirt.
 */
final class Mine {
    /**
     * A character's index in KEYS picks its ground type in GROUND and its object type in OBJECT,
     * -1 meaning none; G, index 6, gives ground 30 with object 33.
     */
    private static final String KEYS = "._#oWTG";
    private static final int[] GROUND = {10, 20, 30, 9, 25, 23, 30};
    private static final int[] OBJECT = {-1, -1, -1, -1, -1, -1, 33};

    static GameMap build(String[] rows) throws Exception {
        GameContext context = new GameContext();
        TileSet set = new TileSet(1703961, context);
        int width = rows[0].length();
        GameMap map = new GameMap(0);
        map.setViewSize(240, 320);
        map.setTileSet(set);
        map.setMapSize(width, rows.length);
        Cell[] ground = new Cell[width * rows.length];
        Cell[] objects = new Cell[ground.length];
        for (int i = 0; i < ground.length; i++) {
            // Cell i is column i % width of row i / width, so with 10 columns cell 64 is column 4
            // of row 6; every row must be as long as the first.
            int key = KEYS.indexOf(rows[i / width].charAt(i % width));
            ground[i] = cell(set, GROUND[key], context);
            objects[i] = OBJECT[key] == -1 ? null : cell(set, OBJECT[key], context);
        }
        map.setGround(ground);
        map.setTiles(objects);
        MineManager.getInstance().attach(map);
        map.loadMap(null, 0, 0);
        return map;
    }

    /**
     * Returns the first cell of group 0 with that type, bound to the context, so every map cell of
     * one type shares that one Cell object.
     */
    private static Cell cell(TileSet set, int type, GameContext context) {
        for (int i = 0; i < set.groups[0].blocks.length; i++) {
            Cell cell = set.groups[0].blocks[i];
            if (cell != null && cell.type == type) {
                cell.bind(context);
                return cell;
            }
        }
        throw new IllegalArgumentException("no tile " + type);
    }
}
