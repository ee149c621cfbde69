/**
 * The layer of kind 8, which no level uses.
 */
public final class EntryTableLoader {
}
