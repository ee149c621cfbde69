/**
 * The layer of kind 2, which no level uses.
 */
public final class NodeAction {
}
