/**
 * The layer of kind 4, which no level uses.
 */
public final class BarAction {
}
