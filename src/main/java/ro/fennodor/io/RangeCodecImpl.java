package ro.fennodor.io;

/**
 * Range decoder (32-bit, carry handled by the encoder) reading from data[offset] on.
 * decodeInteger: a uniform integer; decodeSynch: a symbol under an adaptive frequency model.
 */
public class RangeCodecImpl {
	public static final long TOP = 1L << 24;
	private static final int INCREMENT = 32;
	private static final int MAX_TOTAL = 1 << 16;

	private byte[] data;
	private int position;
	private long range = 0xFFFFFFFFL;
	private long code = 0;
	private int[] freq = null;
	private int total = 0;

	public RangeCodecImpl(int version, byte[] data, int offset) {
		this.data = data;
		this.position = offset;
		for (int i = 0; i < 5; i++) {
			shiftIn();
		}
	}

	private void shiftIn() {
		int b = position < data.length ? data[position] & 0xff : 0;
		position++;
		code = ((code << 8) | b) & 0xFFFFFFFFL;
	}

	private long decodeFreq(long totalFreq) {
		range /= totalFreq;
		long value = code / range;
		return value < totalFreq ? value : totalFreq - 1;
	}

	private void decodeUpdate(long start, long size) {
		code -= start * range;
		range *= size;
		while (range < TOP) {
			shiftIn();
			range <<= 8;
		}
	}

	public long decodeInteger(int n) {
		long value = decodeFreq(n);
		decodeUpdate(value, 1);
		return value;
	}

	public long decodeSynch(int n) {
		if (freq == null) {
			freq = new int[n];
			for (int i = 0; i < n; i++) freq[i] = 1;
			total = n;
		}
		long value = decodeFreq(total);
		int symbol = 0;
		long start = 0;
		while (start + freq[symbol] <= value) {
			start += freq[symbol++];
		}
		decodeUpdate(start, freq[symbol]);
		total = adapt(freq, symbol, total);
		return symbol;
	}

	/** The adaptive model's step after a symbol (the encoder takes the same): returns the new total. */
	public static int adapt(int[] freq, int symbol, int total) {
		freq[symbol] += INCREMENT;
		total += INCREMENT;
		if (total > MAX_TOTAL) {
			total = 0;
			for (int i = 0; i < freq.length; i++) {
				freq[i] = (freq[i] + 1) / 2;
				total += freq[i];
			}
		}
		return total;
	}
}
