/*
 * Checks that concat keeps order, skips empty parts and accepts no parts, and that concatWithSize
 * zero-pads to the requested size.
 */
package app.bytes;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ByteArraysTest {

    @Test
    public void concatJoinsArraysInOrder() {
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, ByteArrays.concat(new byte[][] {{1, 2}, {}, {3, 4, 5}}));
        assertArrayEquals(new byte[0], ByteArrays.concat(new byte[0][]));
        assertArrayEquals(new byte[] {1, 2, 0}, ByteArrays.concatWithSize(new byte[][] {{1}, {2}}, 3));
    }
}
