/**
 * Pairs a payload with a kind code that is fixed by the public constructor used: 0 for a Rock, 1
 * for a Gem, 2 for a Pickup.
 */
public final class MapData {

    private MapData(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public MapData(Rock payload) {
        this(0, payload);
    }

    public MapData(Gem payload) {
        this(1, payload);
    }

    public MapData(Pickup payload) {
        this(2, payload);
    }

    final int kind;

    final Object payload;
}
