/*
 * Checks mine rules on small maps from Mine by calling GameMap, Explosions, CellEffects and
 * UnitManager directly with fixed time steps, the phone being started once for the class. The
 * tests cover a blast's two fronts, reveal and hide at the map's edge, a tunnel ceiling falling
 * in, a hazard spreading, and an enemy walking to the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the mine, on small maps of its own: the game stays on its main menu.
 */
public class MineTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void aSplitBlastRunsBothWaysAndStopsAtTile23AndAtTheSurface() throws Exception {
        // Row 3 is surface and rows 4 to 7 are dirt between walls, with tile 23 at column 3 of row
        // 6 and a surface tile at column 6 of row 7.
        GameMap map = Mine.build(new String[] {"..........", "..........", "..........", "__________", "W########W",
            "W########W", "W##T#####W", "W#####_##W", "WWWWWWWWWW"});
        EffectManager effects = new EffectManager(0);
        UnitManager enemies = new UnitManager(0, 0, map);
        map.detonate(5, 6, 3, 6, effects, enemies);
        for (int i = 0; i < 5; i++) {
            map.update(200, effects, enemies);
        }
        // Column 4 opened while tile 23 at column 3 stayed, and column 2 beyond it and cell (5,5)
        // above stayed closed.
        assertTrue(map.isOpen(4, 6));
        assertEquals(23, map.getTileAt(3, 6));
        assertFalse(map.isOpen(2, 6));
        assertFalse(map.isOpen(5, 5));
        // the right-hand front runs on after the left-hand one stopped
        assertTrue(map.isOpen(8, 6));
        // The second blast, on row 7, opens column 5 but not column 7, past the surface tile at
        // column 6.
        map.detonate(3, 7, 1, 6, effects, enemies);
        for (int i = 0; i < 5; i++) {
            map.update(200, effects, enemies);
        }
        assertTrue(map.isOpen(5, 7));
        assertFalse(map.isOpen(7, 7));
    }

    @Test
    public void revealingAnAreaStopsAtTheMapsLastRow() throws Exception {
        GameMap map = Mine.build(new String[] {"..........", "..........", "..........", "__________", "W########W",
            "W########W", "W########W", "W########W", "WWWWWWWWWW"});
        // The area starts at row 7; row 8, the map's last, reads covered at cell 3 + 8 * 10 after
        // reveal and not after hide.
        map.reveal(3, 7, 4, 4);
        assertTrue(map.getMapState().isCovered(3 + 8 * 10));
        map.hide(3, 7, 4, 4);
        assertFalse(map.getMapState().isCovered(3 + 8 * 10));
    }

    @Test
    public void aTunnelCeilingFallsInOnlyInTheRegionAndWithoutAShield() throws Exception {
        GameMap map = Mine.build(new String[] {"..........", "..........", "..........", "__________", "W########W",
            "W###G####W", "W###oo###W", "W########W", "WWWWWWWWWW"});
        Explosions rock = new Explosions(10, null, 100, 0, 0, 4, 0, 8, 0);
        rock.trigger(map, 0, 4, 6, true);
        rock.trigger(map, 0, 5, 6, false);
        // The three positions plus 2 give -1 only when they add to -3, as three -1 entries would.
        assertEquals(-1, rock.positions[0] + rock.positions[1] + rock.positions[19] + 2);
        rock.trigger(map, 0, 4, 6, false);
        assertFalse(rock.update(100, map, CellEffects.getInstance()));
        // Raising slot 0's timer by 20 without updates lets the next 100 ms update return true
        // where the one before returned false.
        for (int i = 0; i < 20; i++) {
            rock.timers[0]++;
        }
        assertEquals(4 + 6 * 10, rock.positions[0]);
        assertTrue(rock.update(100, map, CellEffects.getInstance()));
        // After the fall, cell (4,6) is walkable and holds an object, and the gold cell above it
        // at (4,5) is open.
        assertTrue(map.isWalkableAt(4, 6));
        assertTrue(map.hasObject(4 + 6 * 10));
        assertTrue(map.isOpen(4, 5));
    }

    @Test
    public void aHazardSpreadsSidewaysAndDownIntoOpenCellsEveryThirdTick() throws Exception {
        GameMap map = Mine.build(new String[] {"..........", "..........", "..........", "__________", "W########W",
            "W###o####W", "W##ooo###W", "W###o####W", "WWWWWWWWWW"});
        CellEffects hazards = CellEffects.getInstance();
        hazards.reset();
        hazards.setState(4 + 6 * 10, 0, 10);
        // Two ticks leave the neighbour at column 3 without a hazard; the third spreads left,
        // right and down into tunnel, but not up to (4,5) nor into dirt at (6,6).
        hazards.tick(map);
        hazards.tick(map);
        assertEquals(-1, hazards.indexOf(3 + 6 * 10));
        hazards.tick(map);
        assertEquals(1, hazards.getHazard(3 + 6 * 10));
        assertEquals(1, hazards.getHazard(5 + 6 * 10));
        assertEquals(1, hazards.getHazard(4 + 7 * 10));
        assertEquals(-1, hazards.indexOf(4 + 5 * 10));
        assertEquals(-1, hazards.indexOf(6 + 6 * 10));
    }

    @Test
    public void moreThanTwentySeparatePocketsEachKeepAGroup() throws Exception {
        String[] rows = new String[13];
        for (int y = 0; y < rows.length; y++) {
            rows[y] = y == 0 || y == 12 ? "WWWWWWWWWWWWW" : "WoooooooooooW";
        }
        GameMap map = Mine.build(rows);
        CellEffects hazards = CellEffects.getInstance();
        hazards.reset();
        // Hazards go on 25 separate cells, every second column and row from 2 to 10, more than
        // twenty at once.
        for (int y = 2; y <= 10; y += 2) {
            for (int x = 2; x <= 10; x += 2) {
                hazards.setState(x + y * 13, 10, 13);
            }
        }
        hazards.tick(map);
        hazards.tick(map);
        assertEquals(2, hazards.getHazard(10 + 11 * 13));
    }

    @Test
    public void anEnemyWalksTheTunnelToThePlayerAndHitsHim() throws Exception {
        GameMap map = Mine.build(new String[] {"..........", "..........", "..........", "__________", "W########W",
            "W########W", "W#oooooo#W", "W########W", "WWWWWWWWWW"});
        GameScreen.levelData = new Level(1703937, new GameContext(), new TileSet(1703961, new GameContext()));
        UnitManager enemies = new UnitManager(1, 0, map);
        Unit player = new Unit(map, false);
        player.setPosition(2, 6);
        int enemy = enemies.spawn(0, 7, 6);
        assertEquals(-1, enemies.spawn(0, 6, 6));
        int[][] units = (int[][]) Phone.get(enemies, "unitData");
        int firstStop = -1;
        int hit = -1;
        // At most 200 steps of 100 ms; the first time field 1 of the enemy's data reads 3, its
        // field 4 is kept as firstStop.
        for (int i = 0; i < 200 && hit == -1; i++) {
            enemies.updateUnits(player);
            enemies.tick(100);
            hit = enemies.collide(player, false);
            if (firstStop == -1 && units[enemy][1] == 3) {
                firstStop = units[enemy][4];
            }
        }
        // a walk is three tiles long
        assertEquals(4, firstStop);
        assertEquals(enemy, hit);
        assertEquals(0, enemies.getType(hit));
    }
}
