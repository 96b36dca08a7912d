package games.my.mrgs.utils.optional;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.NoSuchElementException;

/**
 * A value that may be absent. Instances are immutable; empty() always returns the same instance.
 */
public final class Optional<T> {

    private static final Optional<?> EMPTY = new Optional<>(null);

    @Nullable
    private final T value;

    private Optional(@Nullable T value) {
        this.value = value;
    }

    @NonNull
    public static <T> Optional<T> empty() {
        @SuppressWarnings("unchecked")
        final Optional<T> empty = (Optional<T>) EMPTY;
        return empty;
    }

    /**
     * A null value throws NullPointerException; use ofNullable for values that may be null.
     */
    @NonNull
    public static <T> Optional<T> of(@NonNull T value) {
        if (value == null) {
            throw new NullPointerException("Optional.of value cannot be null");
        }
        return new Optional<>(value);
    }

    @NonNull
    public static <T> Optional<T> ofNullable(@Nullable T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * Throws NoSuchElementException when the value is absent.
     */
    @NonNull
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(@Nullable T other) {
        return value != null ? value : other;
    }

    /**
     * An absent value, or a mapper that returns null, gives an empty Optional.
     */
    @NonNull
    public <R> Optional<R> map(@NonNull Function<? super T, ? extends R> mapper) {
        if (value == null) {
            return empty();
        }
        return ofNullable(mapper.apply(value));
    }

    public void ifPresent(@NonNull Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }
}
