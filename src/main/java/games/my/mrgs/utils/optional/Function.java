package games.my.mrgs.utils.optional;

/**
 * Maps one value to another.
 */
public interface Function<T, R> {
    R apply(T t);
}
