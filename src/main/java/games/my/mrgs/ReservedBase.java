/*
 * An empty abstract class with no members; it can be subclassed but never instantiated directly.
 */
package games.my.mrgs;

public abstract class ReservedBase {
}
