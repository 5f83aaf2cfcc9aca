/*
 * Builds a two-field table with FlatBufferBuilder and reads it back through Sample, checking an
 * int, a byte vector's length and first byte, and that an unused slot reads as zero.
 */
package app.buffer;

import static org.junit.Assert.assertEquals;

import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;

import org.junit.Test;

/** A table built with flatbuffers-java, read through FlatTable. */
public class FlatTableTest {

    /** A table of two fields: an int (slot 0) and a vector of bytes (slot 1). */
    static class Sample extends FlatTable {
        Sample(ByteBuffer bb) {
            // The root offset stored at the buffer's position is relative to that position, so
            // adding the position gives the table's absolute start; dataBuffer() need not start at
            // index zero because the builder writes from the end of its buffer.
            init(bb.getInt(bb.position()) + bb.position(), bb);
        }

        int number() {
            // Vtable offset 4 addresses slot 0 (6 is slot 1, 8 is slot 2, which this table lacks);
            // a zero entry means the field was not stored, and the builder skips an int equal to
            // its default, so adding 0 instead of 42 would give -1.
            int offset = readShortOffset(4);
            return offset != 0 ? buffer.getInt(position + offset) : -1;
        }

        int bytesLength() {
            return readNestedInt(readShortOffset(6));
        }

        byte firstByte() {
            return buffer.get(vectorOffset(readShortOffset(6)));
        }

        int missing() {
            return readShortOffset(8);
        }
    }

    @Test
    public void readsTheFieldsOfATable() {
        FlatBufferBuilder builder = new FlatBufferBuilder(64);
        int bytes = builder.createByteVector(new byte[] {7, 8, 9});
        builder.startTable(2);
        builder.addInt(0, 42, 0);
        builder.addOffset(1, bytes, 0);
        builder.finish(builder.endTable());

        Sample table = new Sample(builder.dataBuffer());
        assertEquals(42, table.number());
        assertEquals(3, table.bytesLength());
        assertEquals(7, table.firstByte());
        assertEquals(0, table.missing());
    }
}
