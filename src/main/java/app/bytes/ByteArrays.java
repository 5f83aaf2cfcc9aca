/*
 * Joins byte arrays into one array: concat sums their lengths and hands that total to
 * concatWithSize, which copies every array in order into a ByteBuffer of that size.
 */
package app.bytes;

import java.nio.ByteBuffer;

class ByteArrays {

	public static byte[] concat(byte[][] arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		return concatWithSize(arrays, length);
	}


	public static byte[] concatWithSize(byte[][] arrays, int length) {
		if (arrays.length == 0) {
			return new byte[0];
		}

		// With exactly one array, that same array is returned without copying, so later writes to
		// it also change the result.
		if (arrays.length == 1) {
			return arrays[0];
		}

		// The length must equal the sum of the array lengths: a smaller value makes put throw
		// BufferOverflowException, and a larger one leaves trailing zero bytes.
		var result = ByteBuffer.allocate(length);

		for (byte[] array : arrays) {
			result.put(array);
		}

		return result.array();
	}

}
