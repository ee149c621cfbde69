/**
 * Wraps a StreamObjectReader in a final field set once at construction.
 */
public final class ObjectEntry {

    final StreamObjectReader data;

    public ObjectEntry(StreamObjectReader reader) {
        data = reader;
    }
}
