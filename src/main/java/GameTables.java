/**
 * The game's fixed tables.
 */
public final class GameTables {
    // the stage of each special item; with all of them found, stage 39 opens
    static final int[] specialItemLevels = {5, 11, 17, 23, 31, 35};
    // the endless level
    static final int specialStage = 40;
    // gold chunks carried, by capacity level
    static final int[] carryLimits = {5, 8, 12, 16};
    // upper gold amounts, in chunks, of the gold objects 31-37
    static final int[] goldSteps = {1, 2, 3, 4, 6, 8, 10};
    // blast power of bombs 0-3
    static final int[] bombPowers = {3, 5, 4, 4};
    static final int[] failHints = {160, 161, 162};
    // life percentages that warn, lowest first
    static final int[] healthWarnings = {25, 50};
    // per stage: message kind, text id
    static final int[][] levelIntroMessages = {{0, 163, 0, 164}, {0, 165}, {0, 166}};
    // level resource of each stage, then of the endless level
    static final int[] levelResources = {1703936, 1703936, 1703937, 1703939, 1703937, 1703938, 1703937, 1703939, 1703937, 1703939, 1703937, 1703938,
            1703937, 1703939, 1703937, 1703939, 1703937, 1703938, 1703937, 1703939, 1703937, 1703939, 1703937, 1703938,
            1703937, 1703939, 1703937, 1703939, 1703937, 1703939, 1703937, 1703938, 1703937, 1703939, 1703937, 1703938,
            1703937, 1703939, 1703937, 1703939, 1703940};
    // endless level: per band of five rows, how many obstacles of kinds 0-7
    static final int[][] obstacleCounts = {
            {1, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 1, 0, 0, 0}, {2, 1, 0, 0, 1, 0, 0, 0}, {2, 1, 1, 0, 1, 1, 0, 0},
            {2, 2, 1, 0, 1, 1, 0, 0}, {2, 2, 1, 1, 1, 1, 1, 0}, {3, 2, 1, 1, 1, 1, 1, 0}, {3, 3, 1, 1, 1, 1, 1, 0}, {3, 2, 1, 1, 1, 1, 1, 0},
            {3, 3, 1, 1, 1, 1, 1, 0}, {4, 3, 2, 1, 1, 1, 1, 1}, {4, 4, 2, 1, 1, 1, 1, 1}, {4, 3, 2, 1, 1, 1, 1, 1}, {4, 4, 2, 1, 1, 1, 1, 1},
            {5, 4, 2, 2, 2, 1, 1, 1}, {5, 5, 2, 2, 2, 1, 1, 1}, {5, 4, 2, 2, 2, 1, 1, 1}, {5, 5, 2, 2, 2, 1, 1, 1}, {5, 5, 3, 2, 2, 2, 1, 2},
            {5, 5, 3, 2, 2, 2, 1, 2}, {5, 5, 3, 2, 2, 2, 1, 2}, {5, 5, 3, 2, 2, 2, 1, 2}};
    // prices of the upgrades, by the level reached
    static final int[] upgradePrices = {2000, 5000, 10000};
    // names and descriptions of the capacity, difficulty and dig range upgrades
    static final int[] capacityNameIds = {240, 241, 242};
    /**
     * All six id tables have three entries, one for each price in upgradePrices.
     */
    static final int[] capacityTextIds = {243, 244, 245};
    static final int[] difficultyNameIds = {246, 247, 248};
    static final int[] difficultyTextIds = {249, 250, 251};
    static final int[] rangeNameIds = {252, 253, 254};
    static final int[] rangeTextIds = {255, 256, 257};
    // map links: stage, stage reached from it up or down
    static final int[] stageLinks = {4, 28, 6, 29, 8, 30, 10, 31, 12, 32, 14, 33, 16, 34, 18, 35, 20, 36, 22, 37, 24, 38,
            27, 39};
    // one entry per stage
    static final int[] itemIds = new int[40];
    // per stage: message kind, text id, shown when the stage opens
    static final int[][] stageOpenMessages = {{}, {}, {}, {0, 220}, {}, {0, 221}};
    // names of the mysteries 0-7
    static final int[] itemTextIds = {230, 231, 232, 233, 234, 235, 236, 237};
    // dig time in ms: [4-10] gold 31-37, [11-12] 39-40, [12] keys, [13-15] rock 41-43, [16] the rest
    static final int[] digTimes = {0, 0, 0, 0, 600, 600, 700, 700, 800, 800, 900, 600, 600, 900, 1200, 1600, 400};
}
