package games.my.mrgs.utils.optional;

/**
 * Takes two values and returns nothing; the SDK's callbacks pass a result and an error this way.
 */
public interface BiConsumer<T, U> {
    void accept(T t, U u);
}
