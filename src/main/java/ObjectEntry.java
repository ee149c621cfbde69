public final class ObjectEntry {

    /**
     * The reader is never read, and the entry holds no state.
     */
    public ObjectEntry(StreamObjectReader reader) {
        this();
    }

    private ObjectEntry() {
    }
}
