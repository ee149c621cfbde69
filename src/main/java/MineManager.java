import javax.microedition.lcdui.Graphics;

/**
 * Per map cell: a type and an amount of gold. The type starts at -1; -2 marks a treasure, 0 a
 * cell that is cleared (shored up by the dig tool or swept by a hazard).
 */
public final class MineManager {
    /**
     * One shared instance; attach replaces its arrays for each new map.
     */
    private static final MineManager instance = new MineManager();
    private int[] types = new int[0];
    private int[] money = new int[0];

    static MineManager getInstance() {
        return instance;
    }

    void attach(GameMap map) {
        types = new int[map.getTileCount()];
        money = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            // Gold starts at 0 in every cell, since new int arrays are zeroed.
            types[i] = -1;
        }
    }

    void set(int index, int type, int amount) {
        types[index] = type;
        money[index] = amount;
    }

    int getValue(int index) {
        return types[index];
    }

    int getMoney(int index) {
        return money[index];
    }

    void addMoney(int index, int amount) {
        money[index] += amount;
    }

    void spendMoney(int index, int amount) {
        // Gold never goes below zero; spending more than is held leaves 0.
        money[index] = Math.max(0, money[index] - amount);
    }

    /**
     * A blast loses a quarter of the cell's gold.
     */
    void decayMoney(int index) {
        // Integer division: 10 gold loses 2, leaving 8. A cell with less than 4 gold loses
        // nothing.
        money[index] -= money[index] / 4;
    }

    /**
     * A cleared cell shows its supports.
     */
    void draw(Graphics g, int index, int x, int y) {
        if (types[index] == 0) {
            g.setColor(0x8b5a2b);
            // Two uprights, at 2 and 25, and a beam across at 2, all inside the 28 px tile.
            g.drawLine(x + 2, y, x + 2, y + 27);
            g.drawLine(x + 25, y, x + 25, y + 27);
            g.drawLine(x + 2, y + 2, x + 25, y + 2);
        }
    }

    /**
     * Cells hold no animation.
     */
    void update(int dt) {
    }
}
