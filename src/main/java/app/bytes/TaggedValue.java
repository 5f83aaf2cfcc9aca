/*
 * Pairs a string key with a value of any type, and the value may be left null.
 */
package app.bytes;

public class TaggedValue<T> {

    public String key;
    public T value;

    public TaggedValue(String key) {
        this(key, null);
    }

    public TaggedValue(String key, T value) {
        this.key = key;
        this.value = value;
    }

}
