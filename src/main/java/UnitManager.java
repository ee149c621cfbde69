/*
 * Keeps a fixed pool of units of two kinds that move tile by tile toward a target Unit, and
 * handles their animation and drawing. spawn fills a free slot. updateUnits lets waiting units
 * count up and then asks moveUnit for a direction, while tick advances sprites and pixel positions
 * and reports finished tile steps. Field 1 holds each unit's state: idle 0, start 1, walking 2,
 * stopping 3 or continuing 5. alertAt and refresh switch a unit to state 4, a flying arc that
 * frees its slot below the screen. The remaining queries let other code test tiles against the
 * units.
 */
import javax.microedition.lcdui.Graphics;

public final class UnitManager {
    // Per unit: kind, state, pixel x, pixel y, tile x, tile y, direction, step timer, steps left
    private int[][] unitData;
    /**
     * Per-slot sprite, chosen by setState from the kind's templates.
     */
    private Sprite[] currentSprite;
    /**
     * Ten template sprites per kind, picked by index in setState.
     */
    private Sprite[][] unitSprite;
    private GameMap map;
    /**
     * Unit vectors for direction 0 up, 1 right, 2 down and 3 left, with y growing downward; each
     * constructor fills them again.
     */
    private static int[][] directions;

    private static int[][] spriteIds = {{262308, 262306, 262304, 262300, 262307, 262309, 262303, 262305, 262306, 262304}, {262343, 262344, 262342, 262339, 262345, 262340, 262344, 262342, 262342, 262342}};

    /**
     * Creates firstCount + secondCount slots, all free, with kind and state -1. With zero slots it
     * returns before loading anything, and tick checks for that case.
     */
    public UnitManager(int firstCount, int secondCount, GameMap map) {
        int total = firstCount + secondCount;
        this.unitData = new int[total][9];
        if (total == 0) {
            return;
        }
        this.currentSprite = new Sprite[total];

        for (int i = 0; i < this.unitData.length; ++i) {
            this.unitData[i][0] = -1;
            this.unitData[i][1] = -1;
        }

        this.map = map;
        directions = new int[4][2];
        directions[0][0] = 0;
        directions[0][1] = -1;
        directions[1][0] = 1;
        directions[1][1] = 0;
        directions[2][0] = 0;
        directions[2][1] = 1;
        directions[3][0] = -1;
        directions[3][1] = 0;
        this.loadAnimations();
    }

    private void loadAnimations() {
        this.unitSprite = new Sprite[2][10];

        for (int kind = 0; kind < 2; ++kind) {
            Sprite[] sprites = new Sprite[10];

            for (int k = spriteIds[kind].length - 1; k >= 0; --k) {
                // Each template runs at speed 1; setState gives units a copy() of it.
                sprites[k] = new Sprite(SpriteLoader.load(spriteIds[kind][k]), true);
                sprites[k].setSpeed(1);
            }

            this.unitSprite[kind] = sprites;
        }

    }

    /**
     * Returns the new slot index, or -1 if no slot is free or the kind already has as many live
     * units as the level allows (groundEnemies for kind 0, airEnemies for kind 1). Tiles are 28
     * px, so tile (3, 5) starts at pixel (84, 140).
     */
    public final int spawn(int kind, int tileX, int tileY) {
        int count = 0;

        int i;
        for (i = 0; i < this.unitData.length; ++i) {
            if (this.unitData[i][1] != -1 && this.unitData[i][0] == kind) {
                ++count;
            }
        }

        if (kind == 0 && count >= GameScreen.levelData.groundEnemies || kind == 1 && count >= GameScreen.levelData.airEnemies) {
            return -1;
        }

        for (i = 0; i < this.unitData.length; ++i) {
            if (this.unitData[i][1] == -1) {
                this.unitData[i][0] = kind;
                this.unitData[i][2] = tileX * 28;
                this.unitData[i][3] = tileY * 28;
                this.unitData[i][4] = tileX;
                this.unitData[i][5] = tileY;
                this.unitData[i][7] = 0;
                this.unitData[i][8] = 0;
                // Start direction taken as nextRandom() % 4.
                this.unitData[i][6] = GameTimer.nextRandom() % directions.length;
                this.setState(i, 0);
                return i;
            }
        }

        return -1;
    }

    /**
     * Idle units use field 8 as a wait counter: kind 0 counts from 0 to 5 and moves on the sixth
     * call, kind 1 on the fifth. Units in state 5 choose their next step at once.
     */
    public final void updateUnits(Unit target) {
        for (int i = 0; i < this.unitData.length; ++i) {
            if (this.unitData[i][1] == 0) {
                if (this.unitData[i][0] == 0) {
                    if (this.unitData[i][8] < 5) {
                        ++this.unitData[i][8];
                    } else {
                        this.moveUnit(i, target);
                    }
                } else if (this.unitData[i][0] == 1) {
                    if (this.unitData[i][8] < 4) {
                        ++this.unitData[i][8];
                    } else {
                        this.moveUnit(i, target);
                    }
                }
            } else if (this.unitData[i][1] == 5) {
                this.moveUnit(i, target);
            }
        }

    }

    /**
     * First tries the direction that heads toward target, then the other three in random order,
     * and takes the first tile that passes.
     */
    private void moveUnit(int index, Unit target) {
        if (this.unitData[index][1] == -1) {
            return;
        }

        int steps = 0;
        if (this.unitData[index][0] == 0) {
            steps = 3;
        } else if (this.unitData[index][0] == 1) {
            steps = 4;
        }

        // A spent step count is refilled with 3 tiles for kind 0 or 4 for kind 1.
        if (this.unitData[index][8] <= 0) {
            this.unitData[index][8] = steps;
        }

        int filled = 0;
        int[] order = new int[directions.length];

        int dir;
        for (byte k = 0; k < order.length; ++k) {
            order[k] = -1;
        }

        // Kind 1 checks the row first and may also leave the floor
        boolean kindOne = this.unitData[index][0] == 1;

        if (kindOne) {
            if (this.unitData[index][5] == target.getTileY()) {
                if (this.unitData[index][4] > target.getTileX()) {
                    order[filled++] = 3;
                } else {
                    order[filled++] = 1;
                }
            } else if (this.unitData[index][5] > target.getTileY()) {
                order[filled++] = 0;
            } else {
                order[filled++] = 2;
            }
        } else if (this.unitData[index][4] == target.getTileX()) {
            if (this.unitData[index][5] > target.getTileY()) {
                order[filled++] = 0;
            } else {
                order[filled++] = 2;
            }
        } else if (this.unitData[index][4] > target.getTileX()) {
            order[filled++] = 3;
        } else {
            order[filled++] = 1;
        }

        // Remaining directions in random order
        while (filled < order.length) {
            // Keeps drawing until each direction appears once in order.
            dir = GameTimer.nextRandom() % directions.length;
            boolean unused = true;

            for (int k = 0; k < order.length; ++k) {
                if (order[k] == dir) {
                    unused = false;
                    break;
                }
            }

            if (unused) {
                order[filled++] = dir;
            }
        }

        boolean moved = false;

        for (dir = 0; dir < order.length; ++dir) {
            int nextX = this.unitData[index][4] + directions[order[dir]][0];
            int nextY = this.unitData[index][5] + directions[order[dir]][1];
            // A tile passes when hasNoItems, isSlidingTileAt and isSlidingAt are all false, the
            // mine value at its row-major index is not 1, and it isOpen, a test that kind 1 skips.
            if (!this.map.hasNoItems(nextX, nextY) && !this.map.isSlidingTileAt(nextX, nextY) && !this.map.isSlidingAt(nextX, nextY) && (this.map.isOpen(nextX, nextY) || kindOne) && MineManager.getInstance().getValue(nextX + nextY * this.map.getColumns()) != 1) {
                this.unitData[index][6] = order[dir];
                // From idle the unit plays its start animation in state 1; a unit already walking
                // goes straight on in state 2.
                if (this.unitData[index][1] != 2 && this.unitData[index][1] != 5) {
                    // The idle wait counts in the same field, so a fresh walk sets its steps here.
                    this.unitData[index][8] = steps;
                    this.setState(index, 1);
                } else {
                    this.setState(index, 2);
                }

                moved = true;
                break;
            }
        }

        // A blocked walker stops in state 3. A blocked idle unit stays in state 0 with its counter
        // kept, so the next updateUnits call tries again.
        if (!moved && this.unitData[index][1] != 0) {
            this.setState(index, 3);
        }

    }

    /**
     * Advances every live unit by elapsed and returns true if any of them finished a whole tile
     * step.
     */
    public final boolean tick(int elapsed) {
        if (this.unitData.length == 0) {
            return false;
        }

        boolean stepped = false;
        int offset = 0;

        int sum;
        for (int i = 0; i < this.unitData.length; ++i) {
            if (this.unitData[i][1] != -1 && this.currentSprite[i] != null) {
                this.currentSprite[i].update(elapsed);
                if (this.unitData[i][1] == 1) {
                    if (this.currentSprite[i].isFinished()) {
                        this.setState(i, 2);
                    }
                } else {
                    int dx;
                    int dy;
                    if (this.unitData[i][1] == 2) {
                        dx = 0;
                        dy = 0;
                        if (this.unitData[i][6] == 0) {
                            dy = -1;
                        } else if (this.unitData[i][6] == 1) {
                            dx = 1;
                        } else if (this.unitData[i][6] == 2) {
                            dy = 1;
                        } else if (this.unitData[i][6] == 3) {
                            dx = -1;
                        }

                        // Crosses one 28 px tile in 500 time units; e.g. 250 units in gives an
                        // offset of 14 px.
                        offset = this.unitData[i][7] * 28 / 500;
                        this.unitData[i][2] = this.unitData[i][4] * 28 + offset * dx;
                        offset = this.unitData[i][7] * 28 / 500;
                        this.unitData[i][3] = this.unitData[i][5] * 28 + offset * dy;
                        this.unitData[i][7] += elapsed;
                        // Step done: the unit moves to the new tile, its pixels snap to it, and it
                        // either stops in state 3 or waits in state 5 for updateUnits to choose
                        // the next step.
                        if (this.unitData[i][7] > 500) {
                            stepped = true;
                            --this.unitData[i][8];
                            this.unitData[i][4] += dx;
                            this.unitData[i][5] += dy;
                            this.unitData[i][2] = this.unitData[i][4] * 28;
                            this.unitData[i][3] = this.unitData[i][5] * 28;
                            this.unitData[i][7] = 0;
                            if (this.unitData[i][8] <= 0) {
                                this.setState(i, 3);
                            } else {
                                this.setState(i, 5);
                            }
                        }
                    } else if (this.unitData[i][1] == 3) {
                        if (this.currentSprite[i].isFinished()) {
                            this.setState(i, 0);
                        }
                    } else if (this.unitData[i][1] == 4) {
                        // Field 7 holds the time spent in state 4, and fields 2 and 3 become
                        // offsets from the tile origin, which is what draw expects.
                        this.unitData[i][7] += elapsed;
                        sum = 1;

                        // sum equals 1 + t(t + 1) / 2, so drop grows with the square of the time.
                        for (int k = 1; k <= this.unitData[i][7]; ++k) {
                            sum += k;
                        }

                        int drop = sum / 1000;
                        int speed = 100;
                        if (this.unitData[i][6] == 3) {
                            speed = -100;
                        }

                        // The unit drifts 0.1 px per time unit, leftward for direction 3. It rises
                        // a tenth of the screen height every 100 units until drop takes over; e.g.
                        // with a 320 px screen and t = 1000, x = 100 and y = -320 + 500 = 180.
                        this.unitData[i][2] = speed * this.unitData[i][7] / 1000;
                        this.unitData[i][3] = Screen.getHeight() / 10;
                        this.unitData[i][3] = -this.unitData[i][3] * this.unitData[i][7] / 100 + drop;
                        // Once the unit is below the screen height its slot is freed; setState has
                        // no sprite case for -1.
                        if (this.unitData[i][3] > Screen.getHeight()) {
                            this.setState(i, -1);
                        }
                    }
                }
            }
        }

        return stepped;
    }

    /**
     * The kind must already be 0 or 1, since it indexes unitSprite. Left and down share a sprite
     * in states 1 and 3 and for walking kind 0, while kind 1 has one walking sprite per direction.
     * States with no case, such as -1 and 5, keep the current sprite.
     */
    private void setState(int index, int state) {
        this.unitData[index][1] = state;
        int kind = this.unitData[index][0];
        switch (state) {
            case 0:
                this.currentSprite[index] = this.unitSprite[kind][3].copy();
                break;
            case 1:
                if (this.unitData[index][6] == 3) {
                    this.currentSprite[index] = this.unitSprite[kind][8].copy();
                } else if (this.unitData[index][6] == 2) {
                    this.currentSprite[index] = this.unitSprite[kind][8].copy();
                } else {
                    this.currentSprite[index] = this.unitSprite[kind][9].copy();
                }
                break;
            case 2:
                if (this.unitData[index][0] == 0) {
                    if (this.unitData[index][6] == 3) {
                        this.currentSprite[index] = this.unitSprite[kind][4].copy();
                    } else if (this.unitData[index][6] == 2) {
                        this.currentSprite[index] = this.unitSprite[kind][4].copy();
                    } else {
                        this.currentSprite[index] = this.unitSprite[kind][5].copy();
                    }
                } else if (this.unitData[index][0] == 1) {
                    if (this.unitData[index][6] == 3) {
                        this.currentSprite[index] = this.unitSprite[kind][4].copy();
                    } else if (this.unitData[index][6] == 2) {
                        this.currentSprite[index] = this.unitSprite[kind][1].copy();
                    } else if (this.unitData[index][6] == 1) {
                        this.currentSprite[index] = this.unitSprite[kind][5].copy();
                    } else {
                        this.currentSprite[index] = this.unitSprite[kind][2].copy();
                    }
                }
                break;
            case 3:
                if (this.unitData[index][6] == 3) {
                    this.currentSprite[index] = this.unitSprite[kind][6].copy();
                } else if (this.unitData[index][6] == 2) {
                    this.currentSprite[index] = this.unitSprite[kind][6].copy();
                } else {
                    this.currentSprite[index] = this.unitSprite[kind][7].copy();
                }
                break;
            case 4:
                this.currentSprite[index] = this.unitSprite[kind][0].copy();
        }

    }

    /**
     * The source is on the same column, so alertAt picks the side at random.
     */
    public final void markAlert(int tileX, int tileY) {
        this.alertAt(tileX, tileY, tileX);
    }

    /**
     * Sends the first live unit on the tile that is not already in state 4 into state 4, flying
     * away from sourceX: right when the source lies left of the tile, left when it lies right. A
     * call affects at most one unit.
     */
    public final void alertAt(int tileX, int tileY, int sourceX) {
        for (int i = 0; i < this.unitData.length; ++i) {
            if (this.unitData[i][1] != -1 && this.unitData[i][1] != 4 && this.unitData[i][4] == tileX && this.unitData[i][5] == tileY) {
                this.unitData[i][7] = 0;
                this.setState(i, 4);
                if (sourceX < tileX) {
                    this.unitData[i][6] = 1;
                } else if (sourceX == tileX) {
                    this.unitData[i][6] = GameTimer.nextRandom() % 2 == 0 ? 1 : 3;
                } else {
                    this.unitData[i][6] = 3;
                }
                break;
            }
        }

    }

    /**
     * Sends each live unit not already in state 4 into state 4 when its tile isWalkableAt, its
     * CellEffects hazard at the row-major index is 12, or its tile id is 51.
     */
    public final void refresh(GameMap gameMap) {
        CellEffects effects = CellEffects.getInstance();

        for (int i = 0; i < this.unitData.length; ++i) {
            if (this.unitData[i][1] != -1 && this.unitData[i][1] != 4) {
                int tileX = this.unitData[i][4];
                int tileY = this.unitData[i][5];
                boolean unusedA = false;
                boolean unusedB = false;
                boolean hitByEffect = effects.getHazard(tileX + tileY * gameMap.getColumns()) == 12;
                boolean onTile51 = gameMap.getTileAt(tileX, tileY) == 51;
                if (gameMap.isWalkableAt(tileX, tileY) || hitByEffect || onTile51) {
                    this.unitData[i][7] = 0;
                    this.setState(i, 4);
                }
            }
        }

    }

    /**
     * State 4 units are drawn at the tile origin plus their flight offsets; the others are drawn
     * only when the map reports their tile as covered. Kind 1 is drawn 14 px in on both axes, half
     * a tile.
     */
    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        int unusedA = 0;
        int unusedB = 0;

        for (int i = 0; i < this.unitData.length; ++i) {
            if (this.currentSprite[i] != null && this.unitData[i][0] != -1) {
                int x;
                int y;
                if (this.unitData[i][1] == 4) {
                    x = this.unitData[i][4] * 28 + this.unitData[i][2] - offsetX;
                    y = this.unitData[i][5] * 28 + this.unitData[i][3] - offsetY;
                    if (this.unitData[i][0] == 1) {
                        this.currentSprite[i].draw(graphics, x + 14, y + 14);
                    } else {
                        this.currentSprite[i].draw(graphics, x, y);
                    }
                } else if (this.unitData[i][1] != -1) {
                    if (this.map.isCovered(this.unitData[i][5] * this.map.getColumns() + this.unitData[i][4])) {
                        x = this.unitData[i][2] - offsetX;
                        y = this.unitData[i][3] - offsetY;
                        if (this.unitData[i][0] == 1) {
                            this.currentSprite[i].draw(graphics, x + 14, y + 14);
                        } else {
                            this.currentSprite[i].draw(graphics, x, y);
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns 0 or 1, or -1 for a slot that was never spawned.
     */
    public final int getType(int index) {
        return this.unitData[index][0];
    }

    /**
     * Counts units in states 0, 2, 3 and 5, but not those in their start animation or in flight.
     */
    public final boolean hasUnitAt(int tileX, int tileY) {
        for (int i = 0; i < this.unitData.length; ++i) {
            int state;
            if ((state = this.unitData[i][1]) == 2 || state == 3 || state == 5 || state == 0) {
                if (this.unitData[i][4] == tileX && this.unitData[i][5] == tileY) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when a unit in state 2, 3 or 5 has the given tile one step ahead in its direction.
     */
    public final boolean isTargeted(int tileX, int tileY) {
        for (int i = 0; i < this.unitData.length; ++i) {
            int state;
            if ((state = this.unitData[i][1]) == 2 || state == 3 || state == 5) {
                int dx = 0;
                int dy = 0;
                if (this.unitData[i][6] == 0) {
                    dy = -1;
                } else if (this.unitData[i][6] == 1) {
                    dx = 1;
                } else if (this.unitData[i][6] == 2) {
                    dy = 1;
                } else if (this.unitData[i][6] == 3) {
                    dx = -1;
                }

                int nextX = this.unitData[i][4] + dx;
                int nextY = this.unitData[i][5] + dy;
                if (nextX == tileX && nextY == tileY) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks only idle or stopping units, in states 0 or 3.
     */
    public final boolean isWaitingAt(int tileX, int tileY) {
        for (int i = 0; i < this.unitData.length; ++i) {
            if (this.unitData[i][1] == 0 || this.unitData[i][1] == 3) {
                if (this.unitData[i][4] == tileX && this.unitData[i][5] == tileY) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first matching slot or -1. Without facingOnly, a unit matches if it is in state
     * 2, 3 or 5 on the same tile. With facingOnly, it matches if it is in state 2 or 3 and heading
     * opposite to the Unit's facing.
     */
    public final int collide(Unit unit, boolean facingOnly) {
        int facing = unit.getDirection();
        int tileX = unit.getTileX();
        int tileY = unit.getTileY();
        int matches = 0;
        int rowShift = 0;
        int targetX = tileX;
        int targetY = tileY;

        for (int i = 0; i < this.unitData.length; ++i) {
            int state = this.unitData[i][1];
            if (!facingOnly && (state == 2 || state == 3 || state == 5)) {
                if (this.unitData[i][4] == tileX && this.unitData[i][5] == tileY) {
                    return i;
                }
            } else if (facingOnly && (state == 2 || state == 3)) {
                rowShift = 0;
                matches = 0;
                if (this.unitData[i][6] == 0 && facing == 2) {
                    matches = 1;
                } else if (this.unitData[i][6] == 1 && facing == 3) {
                    matches = 1;
                } else if (this.unitData[i][6] == 2 && facing == 0) {
                    // A unit heading down matches one row above a Unit facing up; e.g. a Unit at
                    // (5, 6) facing up meets a unit at (5, 5), since 5 + 1 equals 6.
                    matches = 1;
                    rowShift = 1;
                } else if (this.unitData[i][6] == 3 && facing == 1) {
                    matches = 1;
                }

                if (matches != 0 && this.unitData[i][4] == targetX && this.unitData[i][5] + rowShift == targetY) {
                    return i;
                }
            }
        }

        return -1;
    }
}
