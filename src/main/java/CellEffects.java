/*
 * Drives spreading, animated states on map cells. setState and markActive add or change entries;
 * tick, run once per step, spreads them: state-0 cells seed state 1 into non-walkable neighbours
 * every third call, cells of a state-10 or 11 group push state 2 outward, and state-10 cells turn
 * to 11 beside a non-walkable tile. update advances animation clocks against each sprite's
 * duration and resolves finished entries, replacing tiles for state 3 and chaining state 3 or 12
 * to neighbours, while render draws states 0 to 3 in view. One shared instance comes from
 * getInstance.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Per-cell effect table keyed by cell id (row * mapWidth + column). Parallel arrays hold up to 200
 * entries in slots 0..size-1, and as many groups, one per state-10 entry at most, share slotCounts,
 * slotDone and markers.
 */
public final class CellEffects {

    private int size;

    /**
     * Values used here are 0 to 3 (animated, with a sprite each), 10 and 11 (group members), 12
     * (spreading) and 13 (dropped on the next update).
     */
    private int[] states = new int[200];

    private int[] ids = new int[200];

    /**
     * Dual use: for states 0 to 3 it is the elapsed animation time, while for states 10 and 11 it
     * holds the group index instead.
     */
    private int[] timers = new int[200];

    /**
     * Per group, how many state-10 cells joined it through setState; update uses it to size the
     * completion threshold.
     */
    private int[] slotCounts = new int[200];

    /**
     * Next free group index and so the number of groups; tick only scans groups below it.
     */
    private int slotTotal;

    /**
     * Rebuilt every tick, per group: -1 untouched, minus the id of the first member seen while no
     * member has spread, or a positive count of cells spread to.
     */
    private int[] markers = new int[200];

    /**
     * Once true, tick no longer spreads from that group.
     */
    private boolean[] slotDone = new boolean[200];

    /**
     * Counts calls to tick so state-0 spreading happens on every third one.
     */
    private int tickCount;

    private Sprite[] sprites;

    /**
     * The position in this array is the state number; render and update index sprites by
     * states[i].
     */
    private static final int[] SPRITE_IDS = { 262291, 262292, 262293, 262294 };

    private static CellEffects instance = null;

    protected CellEffects() {
        this.sprites = new Sprite[SPRITE_IDS.length];
        for (int i = this.sprites.length - 1; i >= 0; i--) {
            this.sprites[i] = SpriteLoader.getAnimation(SPRITE_IDS[i]);
            this.sprites[i].play(0, 1, false);
        }
        reset();
    }

    public static CellEffects getInstance() {
        if (instance == null) {
            instance = new CellEffects();
        }
        return instance;
    }

    public final void reset() {
        // Only counters are cleared; array contents stay but are hidden, because every scan stops
        // at size and every group lookup below slotTotal.
        this.size = 0;
        this.slotTotal = 0;
        this.tickCount = 0;
    }

    // Always stores state 3, whatever state is passed in.
    private void insertState(int id, int state) {
        int slot;
        // An existing entry for the id is overwritten in place; otherwise the entry is appended.
        if ((slot = indexOf(id)) == -1) {
            slot = this.size;
            this.size++;
        }
        this.states[slot] = 3;
        this.ids[slot] = id;
        this.timers[slot] = 0;
    }

    public final void setState(int id, int state, int stride) {
        int slot;
        // An id already present is left unchanged, except that a request for state 2 may replace
        // an entry in state 0, 1 or 12; e.g. an entry in state 3 ignores a request for 2.
        if ((slot = indexOf(id)) != -1 && (state != 2 || this.states[slot] != 0 && this.states[slot] != 1 && this.states[slot] != 12)) {
            return;
        }
        // With 200 entries a new id is dropped, while existing ids can still be updated.
        if (this.size < 200 || slot != -1) {
            if (slot == -1) {
                this.states[this.size] = state;
                this.ids[this.size] = id;
                this.timers[this.size] = 0;
            } else {
                this.states[slot] = state;
                this.ids[slot] = id;
                this.timers[slot] = 0;
            }
            // A state-10 cell joins the group of the first state-10 neighbour found to its right,
            // below, or below-left; with stride 20, cell 45 checks 46, 65 and 64. Without a match
            // it opens group slotTotal.
            if (state == 10) {
                int groupId = this.slotTotal;
                int matchIdx;
                if ((matchIdx = indexOf(id + 1)) != -1 && this.states[matchIdx] == 10) {
                    groupId = this.timers[matchIdx];
                } else if ((matchIdx = indexOf(id + stride)) != -1 && this.states[matchIdx] == 10) {
                    groupId = this.timers[matchIdx];
                } else if ((matchIdx = indexOf(id + stride - 1)) != -1 && this.states[matchIdx] == 10) {
                    groupId = this.timers[matchIdx];
                } else {
                    matchIdx = -1;
                }
                this.timers[this.size] = groupId;
                if (matchIdx == -1) {
                    if (this.slotTotal < 200) {
                        this.slotCounts[groupId] = 1;
                        this.slotDone[groupId] = false;
                        this.slotTotal++;
                    }
                } else {
                    // Joining an existing group raises that group's member count.
                    this.slotCounts[groupId]++;
                }
            }
            if (slot == -1) {
                // The size grows only after the group step, which wrote into the slot at the old
                // size.
                this.size++;
            }
        }
    }

    /**
     * Linear scan returning the first matching slot; entries in state -1 are skipped.
     */
    public final int indexOf(int id) {
        for (int i = 0; i < this.size; i++) {
            if (this.states[i] != -1 && this.ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the raw state number, or -1 when the id has no entry.
     */
    public final int getHazard(int id) {
        int slot;
        if ((slot = indexOf(id)) == -1) {
            return -1;
        }
        return this.states[slot];
    }

    public final boolean isIdle(int id) {
        for (int i = 0; i < this.size; i++) {
            if (this.states[i] == 0 && this.ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shifts states, ids and timers down one across all 200 slots, so callers inside a loop must
     * step back to revisit the entry moved into this slot.
     */
    public final void removeAt(int index) {
        if (index < 0) {
            return;
        }
        int i = index;
        while (i < 199) {
            this.states[i] = this.states[i + 1];
            this.ids[i] = this.ids[i + 1];
            this.timers[i] = this.timers[i + 1];
            i++;
        }
        this.size--;
    }

    public final void render(Graphics g, int originX, int originY, GameMap map, MapState mapState) {
        int mapW = map.getColumns();
        int mapH = map.getRows();
        int startX = map.getTileColumn();
        int startY = map.getTileRow();
        // Tiles are 28 pixels; e.g. a 240-pixel width gives 240 / 28 + 1 = 9 columns from startX,
        // clamped to the map width.
        int endX = Math.min(mapW, startX + ((Screen.getWidth() / 28) + 1));
        int endY = Math.min(mapH, startY + ((Screen.getHeight() / 28) + 1));
        for (int i = 0; i < this.size; i++) {
            // Only states that own a sprite are drawn, and only where the map state's isCovered
            // check passes.
            if (this.states[i] < this.sprites.length && mapState.isCovered(this.ids[i])) {
                int col = this.ids[i] % mapW;
                int row = this.ids[i] / mapW;
                if (col >= startX && col < endX && row >= startY && row < endY) {
                    // Pixel position is the tile position times 28 minus the scroll origin; the
                    // entry's clock picks the frame.
                    this.sprites[this.states[i]].drawAtTime(g, (col * 28) - originX, (row * 28) - originY, this.timers[i]);
                }
            }
        }
    }

    /**
     * Returns true when any state-3 or state-12 entry was resolved during this pass.
     */
    public final boolean update(int dt, GameMap map, EffectManager effectMgr) {
        boolean changed = false;
        for (int i = 0; i < this.size; i++) {
            if (this.states[i] < this.sprites.length) {
                this.timers[i] = this.timers[i] + dt;
                if (this.timers[i] >= this.sprites[this.states[i]].getDuration()) {
                    int id = this.ids[i];
                    // State 1 plays once and settles into state 0 with a fresh clock.
                    if (this.states[i] == 1) {
                        this.states[i] = 0;
                        this.timers[i] = 0;
                    } else if (this.states[i] == 2) {
                        // Beside any of these tile types the cell's group is marked done and the
                        // cell starts clearing as state 3.
                        if (map.isAdjacentTo(id, 54) || map.isAdjacentTo(id, 26) || map.isAdjacentTo(id, 27) || map.isAdjacentTo(id, 28)) {
                            this.slotDone[resolveTimer(id, map)] = true;
                            this.states[i] = 3;
                            this.timers[i] = 0;
                        } else {
                            // Otherwise the tile is placed, the cell joins its neighbour's group
                            // as state 11, and the members in state 10 or 11 are counted.
                            map.placeTile(id, -98, 51);
                            this.states[i] = 11;
                            int count = 0;
                            this.timers[i] = resolveTimer(id, map);
                            int slotIdx = this.timers[i];
                            for (int j = 0; j < this.size; j++) {
                                if ((this.states[j] == 10 || this.states[j] == 11 || this.states[j] == 11) && this.timers[j] == slotIdx) {
                                    count++;
                                }
                            }
                            // The group is done once its members reach three times its joined
                            // count; e.g. 4 joined cells give a threshold of 4 * 30 / 10 = 12.
                            if (count >= ((this.slotCounts[this.timers[i]] * 30) / 10)) {
                                this.slotDone[this.timers[i]] = true;
                                this.states[i] = 3;
                                this.timers[i] = 0;
                            }
                        }
                    } else if (this.states[i] == 3) {
                        // Clearing replaces the tile, then sets each orthogonal neighbour in state
                        // 10 or 11 to 3, so a group clears cell by cell, one animation cycle per
                        // step.
                        changed = true;
                        map.placeTile(id, 53, -98);
                        map.getMapState().refresh(id);
                        int ni;
                        if ((ni = indexOf(id - 1)) != -1 && (this.states[ni] == 11 || this.states[ni] == 10)) {
                            insertState(id - 1, 3);
                        }
                        if ((ni = indexOf(id + 1)) != -1 && (this.states[ni] == 11 || this.states[ni] == 10)) {
                            insertState(id + 1, 3);
                        }
                        if ((ni = indexOf(id - map.getColumns())) != -1 && (this.states[ni] == 11 || this.states[ni] == 10)) {
                            insertState(id - map.getColumns(), 3);
                        }
                        if ((ni = indexOf(id + map.getColumns())) != -1 && (this.states[ni] == 11 || this.states[ni] == 10)) {
                            insertState(id + map.getColumns(), 3);
                        }
                        removeAt(i);
                        i--;
                    } else {
                        // Other animated states loop: subtracting the duration keeps the overshoot
                        // as the new clock.
                        this.timers[i] -= this.sprites[this.states[i]].getDuration();
                    }
                }
            } else if (this.states[i] == 12) {
                changed = true;
                int id = this.ids[i];
                int w = map.getColumns();
                int ni;
                if ((ni = indexOf(id - 1)) != -1 && (this.states[ni] == 0 || this.states[ni] == 1)) {
                    this.states[ni] = 12;
                    spawnSpark(effectMgr, id % w, id / w);
                }
                if ((ni = indexOf(id + 1)) != -1 && (this.states[ni] == 0 || this.states[ni] == 1)) {
                    this.states[ni] = 12;
                    spawnSpark(effectMgr, id % w, id / w);
                }
                if ((ni = indexOf(id - w)) != -1 && (this.states[ni] == 0 || this.states[ni] == 1)) {
                    this.states[ni] = 12;
                    spawnSpark(effectMgr, id % w, id / w);
                }
                if ((ni = indexOf(id + w)) != -1 && (this.states[ni] == 0 || this.states[ni] == 1)) {
                    this.states[ni] = 12;
                    spawnSpark(effectMgr, id % w, id / w);
                }
                removeAt(i);
                i--;
            } else if (this.states[i] == 13) {
                removeAt(i);
                i--;
            }
        }
        return changed;
    }

    /**
     * Returns the group index of a neighbour in state 10, else one in state 11; it requires such a
     * neighbour, since the result indexes timers.
     */
    private int resolveTimer(int id, GameMap map) {
        int idx;
        if ((idx = findAdjacent(id, 10, map.getColumns())) == -1) {
            idx = findAdjacent(id, 11, map.getColumns());
        }
        if (idx == -1) {
            idx = findAdjacent(id, 11, map.getColumns());
        }
        return this.timers[idx];
    }

    /**
     * The position is the tile centre, 14 being half the 28-pixel tile; the particle type is 9
     * plus the random value modulo 2.
     */
    private static void spawnSpark(EffectManager effectMgr, int col, int row) {
        effectMgr.spawnParticle(9 + (GameTimer.nextRandom() % 2), (col * 28) + 14, (row * 28) + 14, 0, Integer.MAX_VALUE, 0);
    }

    /**
     * Checks left, right, above and below in that order and returns the table slot of the first
     * neighbour in the given state, or -1.
     */
    private int findAdjacent(int id, int state, int stride) {
        int idx;
        if ((idx = indexOf(id - 1)) != -1 && this.states[idx] == state) {
            return idx;
        }
        if ((idx = indexOf(id + 1)) != -1 && this.states[idx] == state) {
            return idx;
        }
        if ((idx = indexOf(id - stride)) != -1 && this.states[idx] == state) {
            return idx;
        }
        if ((idx = indexOf(id + stride)) != -1 && this.states[idx] == state) {
            return idx;
        }
        return -1;
    }

    public final void tick(GameMap map) {
        boolean shouldSpread = false;
        this.tickCount++;
        // Spreading from state-0 cells happens only on every third call.
        if (this.tickCount == 3) {
            shouldSpread = true;
            this.tickCount = 0;
        }
        int w = map.getColumns();
        int i = this.markers.length - 1;
        while (i >= 0) {
            this.markers[i] = -1;
            i--;
        }
        for (int i2 = 0; i2 < this.size; i2++) {
            int id = this.ids[i2];
            int slot = -1;
            switch (this.states[i2]) {
                case 0:
                    if (shouldSpread) {
                        // Only left, right and below are tried; setState ignores neighbours that
                        // already have an entry.
                        int[] dirs = new int[] { -1, 1, w };
                        for (int d = dirs.length - 1; d >= 0; d--) {
                            if (!map.isWalkable(id + dirs[d])) {
                                setState(id + dirs[d], 1, w);
                            }
                        }
                    }
                    break;
                case 2:
                    int idx;
                    // A state-2 cell takes its group from a neighbour in state 10 or 11, then
                    // shares the group handling below.
                    if ((idx = findAdjacent(id, 10, map.getColumns())) == -1) {
                        idx = findAdjacent(id, 11, map.getColumns());
                    }
                    if (idx == -1) {
                        idx = findAdjacent(id, 11, map.getColumns());
                    }
                    slot = this.timers[idx];
                    // falls through to share the group handling of state 11
                case 11:
                    if (slot == -1) {
                        slot = this.timers[i2];
                    }
                    if (!this.slotDone[slot]) {
                        // The first member seen this tick records its negative id, which survives
                        // only if no member spreads.
                        if (this.markers[slot] == -1) {
                            this.markers[slot] = -this.ids[i2];
                        }
                        // Members keep trying only until one spreads; that cell then spreads to
                        // each qualifying neighbour, and later members of the group skip because
                        // the marker is at least 1.
                        if (this.markers[slot] < 1) {
                            int[] dirs2 = new int[] { -1, 1, -w, w };
                            for (int d = dirs2.length - 1; d >= 0; d--) {
                                int did = id + dirs2[d];
                                int tt;
                                // A neighbour qualifies with tile type 30, or when it is not
                                // walkable, not sliding and not type 23; it becomes state 2 and is
                                // cleared in MineManager.
                                if ((tt = map.getTileType(did)) == 30 || (!map.isWalkable(did) && !map.isSlidingTile(did) && tt != 23)) {
                                    if (this.markers[slot] < 0) {
                                        this.markers[slot] = 0;
                                    }
                                    this.markers[slot]++;
                                    setState(id + dirs2[d], 2, w);
                                    MineManager.getInstance().set(id + dirs2[d], 0, 0);
                                    if (this.markers[slot] < 1) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 10:
                    int tx = id % w;
                    int ty = id / w;
                    // A state-10 cell becomes 11 when any of its four sides is not walkable.
                    if (!map.isWalkableAt(tx - 1, ty) || !map.isWalkableAt(tx + 1, ty) || !map.isWalkableAt(tx, ty - 1) || !map.isWalkableAt(tx, ty + 1)) {
                        this.states[i2] = 11;
                    }
                    break;
                default:
                    break;
            }
        }
        // A group whose marker is still a negative id spread nowhere this tick, so its first-seen
        // member starts clearing as state 3; e.g. marker -57 sends entry 57 to state 3.
        for (int k = this.slotTotal - 1; k >= 0; k--) {
            if (this.markers[k] < -1) {
                int idx = indexOf(-this.markers[k]);
                this.states[idx] = 3;
                this.timers[idx] = 0;
            }
        }
    }

    public final void markActive(int id) {
        int s;
        if ((s = indexOf(id)) >= 0) {
            // Only entries in state 0 or 1 become 12; other states and absent ids are unchanged,
            // and update spreads state 12 afterward.
            switch (this.states[s]) {
                case 0:
                case 1:
                    this.states[s] = 12;
                    return;
                default:
                    return;
            }
        }
    }
}
