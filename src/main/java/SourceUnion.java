public final class SourceUnion {
	
    /**
     * kind tells what payload holds: 0 a Brick, 1 a Monster, 2 a Shot.
     */
    private SourceUnion(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public SourceUnion(Brick payload) {
        this(0 //brick
                , payload);
    }

    public SourceUnion(Monster payload) {
        this(1 //monster
                , payload);
    }

    public SourceUnion(Shot payload) {
        this(2 //shot
                , payload);
    }

    final int kind;
    final Object payload;
   
}
