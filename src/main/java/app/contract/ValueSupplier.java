/*
 * Joins ValueHolder and Lazy into one type whose single get method serves both.
 */
package app.contract;

import dagger.Lazy;

public interface ValueSupplier<V> extends ValueHolder<V>, Lazy<V> {

    V get();

}
