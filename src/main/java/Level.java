/*
 * Reads a level's settings from its resource one field at a time, in one fixed order, then builds
 * its layers. Each layer's kind byte selects its class, and each layer is wrapped in a
 * TaggedValue. Ground and tile layers are given the shared context and tile set.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A level: its settings and its layers. The stream holds, in this order: the tile set byte
 * (0-2); one byte per mystery (quake, reveal, treasure map, cash bonus, discount, extra life,
 * price rise, shield; 1 = on); the ints lives, tileCost0 to tileCost18, the counts, event counts
 * and prices of items 0-4, 7, 8 and 9, groundEnemies, airEnemies, firstGroundSpawn,
 * groundSpawnInterval, firstAirSpawn, airSpawnInterval, startScore, bronzeScore, silverScore,
 * goldScore and targetDepth; the start column and row bytes; the hasFlag byte; then a layer
 * count byte and per layer its kind byte (0 ground, 1 tiles, 3 falling rock, 6 decorations,
 * 7 markers) and resource id int. Each layer reads its own resource.
 */
public final class Level {
    /**
     * One slot per layer the stream names. A kind other than 0, 1, 3, 6 or 7 leaves its slot null.
     */
    final TaggedValue[] layers;
    final int tilesetId;
    final boolean quakeEnabled;
    final boolean revealEnabled;
    final boolean treasureMapEnabled;
    final boolean cashBonusEnabled;
    final boolean discountEnabled;
    final boolean extraLifeEnabled;
    final boolean priceRiseEnabled;
    final boolean shieldEnabled;
    final int lives;
    final int tileCost0;
    final int tileCost1;
    final int tileCost2;
    final int tileCost3;
    final int tileCost4;
    final int tileCost5;
    final int tileCost6;
    final int tileCost7;
    final int tileCost8;
    final int tileCost9;
    final int tileCost10;
    final int tileCost11;
    final int tileCost12;
    final int tileCost13;
    final int tileCost14;
    final int tileCost15;
    final int tileCost16;
    final int tileCost17;
    final int tileCost18;
    /**
     * Unlike the event counts and prices after them, the item counts are not final, so they can be
     * changed after loading.
     */
    int itemCount0;
    int itemCount1;
    int itemCount2;
    int itemCount3;
    int itemCount4;
    int itemCount7;
    int itemCount8;
    int itemCount9;
    final int itemEventCount0;
    final int itemEventCount1;
    final int itemEventCount2;
    final int itemEventCount3;
    final int itemEventCount4;
    final int itemEventCount7;
    final int itemEventCount8;
    final int itemEventCount9;
    final int itemPrice0;
    final int itemPrice1;
    final int itemPrice2;
    final int itemPrice3;
    final int itemPrice4;
    final int itemPrice7;
    final int itemPrice8;
    final int itemPrice9;
    final int groundEnemies;
    final int airEnemies;
    final int firstGroundSpawn;
    final int groundSpawnInterval;
    final int firstAirSpawn;
    final int airSpawnInterval;
    final int startScore;
    final int bronzeScore;
    final int silverScore;
    final int goldScore;
    final int targetDepth;
    /**
     * Two signed bytes, column first, then row.
     */
    final byte[] startPosition;
    final boolean hasFlag;

    /**
     * Each read must match the stream's layout exactly, because one read too many or too few
     * shifts every field after it. A missing resource makes openStream throw IOException, and a
     * stream that ends early makes DataInputStream throw EOFException.
     */
    public Level(int resourceId, GameContext context, TileSet tileSet) throws IOException {
        DataInputStream in = Screen.openStream(resourceId);
        // readByte is signed, so a byte above 127 would give a negative id.
        tilesetId = in.readByte();
        // A flag is on only when its byte is exactly 1; 0, 2 or any other value reads as off.
        quakeEnabled = in.readByte() == 1;
        revealEnabled = in.readByte() == 1;
        treasureMapEnabled = in.readByte() == 1;
        cashBonusEnabled = in.readByte() == 1;
        discountEnabled = in.readByte() == 1;
        extraLifeEnabled = in.readByte() == 1;
        priceRiseEnabled = in.readByte() == 1;
        shieldEnabled = in.readByte() == 1;
        // Each int is four bytes, big-endian, as DataInputStream reads them.
        lives = in.readInt();
        tileCost0 = in.readInt();
        tileCost1 = in.readInt();
        tileCost2 = in.readInt();
        tileCost3 = in.readInt();
        tileCost4 = in.readInt();
        tileCost5 = in.readInt();
        tileCost6 = in.readInt();
        tileCost7 = in.readInt();
        tileCost8 = in.readInt();
        tileCost9 = in.readInt();
        tileCost10 = in.readInt();
        tileCost11 = in.readInt();
        tileCost12 = in.readInt();
        tileCost13 = in.readInt();
        tileCost14 = in.readInt();
        tileCost15 = in.readInt();
        tileCost16 = in.readInt();
        tileCost17 = in.readInt();
        tileCost18 = in.readInt();
        itemCount0 = in.readInt();
        itemCount1 = in.readInt();
        itemCount2 = in.readInt();
        itemCount3 = in.readInt();
        itemCount4 = in.readInt();
        itemCount7 = in.readInt();
        itemCount8 = in.readInt();
        itemCount9 = in.readInt();
        itemEventCount0 = in.readInt();
        itemEventCount1 = in.readInt();
        itemEventCount2 = in.readInt();
        itemEventCount3 = in.readInt();
        itemEventCount4 = in.readInt();
        itemEventCount7 = in.readInt();
        itemEventCount8 = in.readInt();
        itemEventCount9 = in.readInt();
        itemPrice0 = in.readInt();
        itemPrice1 = in.readInt();
        itemPrice2 = in.readInt();
        itemPrice3 = in.readInt();
        itemPrice4 = in.readInt();
        itemPrice7 = in.readInt();
        itemPrice8 = in.readInt();
        itemPrice9 = in.readInt();
        groundEnemies = in.readInt();
        airEnemies = in.readInt();
        firstGroundSpawn = in.readInt();
        groundSpawnInterval = in.readInt();
        firstAirSpawn = in.readInt();
        airSpawnInterval = in.readInt();
        startScore = in.readInt();
        bronzeScore = in.readInt();
        silverScore = in.readInt();
        goldScore = in.readInt();
        targetDepth = in.readInt();
        // The array initializer evaluates left to right, so the column byte is read before the row
        // byte.
        startPosition = new byte[] {in.readByte(), in.readByte()};
        hasFlag = in.readByte() == 1;
        // Read unsigned so that the count runs from 0 to 255: a byte of 0xff gives 255 layers,
        // where a signed read would give -1 and a NegativeArraySizeException.
        layers = new TaggedValue[in.readUnsignedByte()];
        for (int i = 0; i < layers.length; i++) {
            // Read signed, so kind bytes above 127 come out negative and match no branch.
            int kind = in.readByte();
            // The id is read before the kind is checked, so an unknown kind still uses up its four
            // bytes and the next layer's kind is read from the right place.
            int id = in.readInt();
            if (kind == 0) {
                // The context and tile set go to the ground and tile layers; the falling rock and
                // decoration layers need only their id.
                layers[i] = new TaggedValue(new GroundLayer(id, context, tileSet));
            } else if (kind == 1) {
                layers[i] = new TaggedValue(new TileLayer(id, context, tileSet));
            } else if (kind == 3) {
                layers[i] = new TaggedValue(new EffectLayer(id));
            } else if (kind == 6) {
                layers[i] = new TaggedValue(new ObjectLayer(id));
            } else if (kind == 7) {
                // The marker layer gets the context but not the tile set.
                layers[i] = new TaggedValue(new LevelReader(id, context));
            }
        }
        // Closed only after every layer has been built; each layer opens and reads its own
        // resource by id.
        in.close();
    }
}
