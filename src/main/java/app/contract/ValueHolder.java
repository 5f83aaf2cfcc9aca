package app.contract;

import javax.inject.Provider;

/**
 * Adds no members of its own to Provider. It only gives the type a separate name.
 */
public interface ValueHolder<V> extends Provider<V> {

}
