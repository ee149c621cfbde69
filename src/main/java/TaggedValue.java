/**
 * Holds one layer of a level: ground or object tiles, the falling-rock region, a tile map, the
 * decorations, the object list, or one of the kinds no level uses. The variant in use is recorded
 * in the {@code kind} field.
 */
public final class TaggedValue
{

    /**
     * Private, so the kind number always matches the payload type, 0 to 8 in the order of the
     * constructors below.
     */
    private TaggedValue(int k, Object v)
    {
        kind = k;
        payload = v;
    }

    public TaggedValue(GroundLayer v) { this(0, v); }
    public TaggedValue(TileLayer v) { this(1, v); }
    public TaggedValue(NodeAction v) { this(2, v); }
    public TaggedValue(EffectLayer v) { this(3, v); }
    public TaggedValue(BarAction v) { this(4, v); }
    public TaggedValue(TileMap v) { this(5, v); }
    public TaggedValue(ObjectLayer v) { this(6, v); }
    public TaggedValue(LevelReader v) { this(7, v); }
    public TaggedValue(EntryTableLoader v) { this(8, v); }

    /** Discriminator describing which payload is currently held. */
    final int kind;
    /** The held payload object; cast based on {@link #kind}. */
    final Object payload;
}
