package app.contract;

import app.values.ValueProvider;

/**
 * Joins the holder and provider contracts and declares get() for reading the current value.
 */
public interface ValueSupplier<V> extends ValueHolder<V>, ValueProvider<V> {

    V get();

}
