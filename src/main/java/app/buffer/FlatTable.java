package app.buffer;

import java.nio.ByteBuffer;

public class FlatTable {
	protected int position; /// The location of the table within the buffer
	protected ByteBuffer buffer;
	private int vtableStart; /// Offset of the vtable from the beginning of the buffer
	private int vtableLength; /// Size of the vtable in bytes

	public FlatTable() {
		com.google.flatbuffers.Utf8.getDefault();
	}
	
	/**
	 * Follows a relative reference: the int stored at offset is added to offset. For example, 40
	 * holding 16 gives 56.
	 */
	protected int indirect(int offset) {
		return offset + buffer.getInt(offset);
	}
	
	/**
	 * Offsets at or beyond the vtable length read as 0, the same value a null buffer yields for
	 * every offset.
	 */
	protected int readShortOffset(int vtableOffset) {
		if (vtableOffset < vtableLength) {
			return buffer.getShort(vtableStart + vtableOffset);
		} else {
			return 0;
		}
	}

	/**
	 * The int at i is subtracted from i to find the vtable. For example, i=100 holding 12 puts the
	 * vtable at 88, whose first short is its size.
	 */
	protected void init(int i, ByteBuffer bb) {
		this.buffer = bb;
		short vtableSize;
		if (bb != null) {
			this.position = i;
			this.vtableStart = i - bb.getInt(i);
			vtableSize = bb.getShort(this.vtableStart);
		} else {
			// Handle null case
			this.position = 0;
			this.vtableStart = 0;
			vtableSize = 0;
		}
		this.vtableLength = vtableSize;
	}

	/**
	 * For example, with position 100 and offset 8, the int at 108 holding 20 gives a vector whose
	 * length sits at 128 and whose data starts at 132.
	 */
	protected int vectorOffset(int offset) {
		int field = offset + this.position;
		// skip the 4-byte length prefix
		return field + buffer.getInt(field) + 4;
	}


	/**
	 * Reads the int found one relative hop past the field.
	 */
	protected int readNestedInt(int offset) {
		int field = offset + this.position;
		field = field + buffer.getInt(field);
		return buffer.getInt(field);
	}

}
