/**
 * Tagged union with the same shape as MapData: kind is 0, 1 or 2 for a Rock, Gem or Pickup
 * payload, chosen by the constructor, and both fields are final after that.
 */
public final class SourceUnion {
	
    private SourceUnion(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public SourceUnion(Rock payload) {
        this(0 //rock
                , payload);
    }

    public SourceUnion(Gem payload) {
        this(1 //gem
                , payload);
    }

    public SourceUnion(Pickup payload) {
        this(2 //pickup
                , payload);
    }

    final int kind;
    final Object payload;
   
}
