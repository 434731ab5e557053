/*
 * Reads an animation definition from a stream, checks it, and reduces each track to a small
 * little-endian record that says which frames are visible. read buffers the whole stream and
 * passes the bytes to decode. decode calls unpack first, then walks the buffer strictly in order,
 * using string, skipString and putInt along the way. Any bad field, or a short buffer that makes a
 * ByteBuffer read fail, ends as an IOException. The output holds the first track's frame count and
 * the track count, then for each track its name, frame count, first visible frame and visible
 * span.
 */
package com.velmenex.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class AnimationLayoutReader {
	private static final int MAX_FILE = 64 * 1024 * 1024;
	private static final int MAX_LAYOUT = 2 * 1024 * 1024;

	static byte[] read(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int bytesRead;
		while ((bytesRead = input.read(chunk)) != -1) {
			// Comparing against MAX_FILE minus bytesRead keeps the size check from overflowing an
			// int.
			if (output.size() > MAX_FILE - bytesRead) throw new IOException("Animation file too large");
			output.write(chunk, 0, bytesRead);
		}
		// ByteBuffer reads past the end throw unchecked exceptions, so those are wrapped here as
		// well.
		try { return decode(output.toByteArray()); } catch (RuntimeException error) { throw new IOException("Invalid animation definition", error); }
	}

	// Plain data starts with a zero schema id; compressed data has a magic, the inflated length, then a zlib stream.
	private static byte[] unpack(byte[] data) throws IOException {
		if (data.length < 8) throw new IOException("Truncated animation header");
		ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		int magic = header.getInt();
		// Plain data needs 24 bytes, because decode reads six 4-byte header fields.
		if (magic == 0 && data.length >= 24) return data;
		if (magic != -559022380) throw new IOException("Unknown animation format");
		int raw = header.getInt();
		if (raw < 24 || raw > MAX_FILE) throw new IOException("Invalid animation length");
		byte[] output = new byte[raw];
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data, 8, data.length - 8);
			int written = 0;
			while (written < raw && !inflater.finished()) {
				int count = inflater.inflate(output, written, raw - written);
				// A zero count before the stream finishes means the inflater ran out of input.
				if (count == 0) throw new IOException("Truncated animation payload");
				written += count;
			}
			// Rejects a stream that is shorter than declared, and any bytes left after the zlib
			// stream.
			if (written != raw || !inflater.finished() || inflater.getRemaining() != 0) throw new IOException("Animation payload length mismatch");
		} catch (DataFormatException error) {
			throw new IOException("Invalid compressed animation", error);
		} finally {
			// Releases the inflater's native memory on every path.
			inflater.end();
		}
		return output;
	}

	static byte[] decode(byte[] source) throws IOException {
		ByteBuffer input = ByteBuffer.wrap(unpack(source)).order(ByteOrder.LITTLE_ENDIAN);
		if (input.getInt() != 0) throw new IOException("Invalid animation schema");
		input.getInt();
		int trackCount = input.getInt();
		input.getFloat();
		input.getInt();
		// Each track record is five ints, or 20 bytes, so the table must fit in the remaining
		// bytes before the array is allocated.
		if (input.getInt() != 20 || trackCount < 0 || trackCount > 4096 || trackCount > input.remaining() / 20) {
			throw new IOException("Invalid animation tracks");
		}
		int[] frames = new int[trackCount];
		for (int index = 0; index < trackCount; ++index) {
			input.getInt();
			input.getInt();
			input.getInt();
			frames[index] = input.getInt();
			input.getInt();
			if (frames[index] < 1 || frames[index] > 1000000) throw new IOException("Invalid frame count");
		}
		ByteArrayOutputStream layout = new ByteArrayOutputStream();
		// With zero tracks the layout is just eight zero bytes.
		putInt(layout, trackCount == 0 ? 0 : frames[0]);
		putInt(layout, trackCount);
		for (int track = 0; track < trackCount; ++track) {
			byte[] name = string(input, 1024);
			// Each frame takes at least 72 bytes: a 48-byte block plus six 4-byte string lengths.
			if (input.getInt() != 48 || frames[track] > input.remaining() / 72) throw new IOException("Invalid transform block");
			int first = -1, last = -1;
			float lastAlpha = 0f;
			for (int frame = 0; frame < frames[track]; ++frame) {
				// Value at offset 24 of each 48-byte frame; -10000 keeps the previous value.
				float alpha = input.getFloat(input.position() + 24);
				if (Float.isNaN(alpha) || Float.isInfinite(alpha)) throw new IOException("Invalid frame value");
				if (alpha != -10000f) lastAlpha = alpha;
				// -10000 is skipped, so a leading -10000 leaves lastAlpha at 0 and still counts
				// as visible. For example, the values 0.5, -10000, -1 mark frames 0 and 1 as
				// visible, giving a span of 2.
				if (lastAlpha >= 0f) { if (first < 0) first = frame; last = frame; }
				((Buffer) input).position(input.position() + 48);
			}
			// Skips six length-prefixed strings for every frame.
			for (int value = 0; value < frames[track] * 6; ++value) skipString(input);
			putInt(layout, name.length);
			layout.write(name, 0, name.length);
			putInt(layout, frames[track]);
			putInt(layout, first < 0 ? 0 : first);
			// If no frame is visible, both the start and the span are written as 0.
			putInt(layout, first < 0 ? 0 : last - first + 1);
			if (layout.size() > MAX_LAYOUT) throw new IOException("Animation layout too large");
		}
		if (input.hasRemaining()) throw new IOException("Trailing animation data");
		return layout.toByteArray();
	}

	private static byte[] string(ByteBuffer input, int limit) throws IOException {
		int length = input.getInt();
		if (length < 0 || length > limit || length > input.remaining()) throw new IOException("Invalid track name");
		byte[] data = new byte[length];
		input.get(data);
		for (int index = 0; index < length; ++index) if (data[index] == 0) throw new IOException("Null in track name");
		// Decoding replaces malformed UTF-8, so a round trip that does not give back the same
		// bytes exposes a bad encoding.
		if (!Arrays.equals(data, new String(data, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8))) throw new IOException("Invalid track name encoding");
		return data;
	}

	private static void skipString(ByteBuffer input) throws IOException {
		int length = input.getInt();
		if (length < 0 || length > input.remaining()) throw new IOException("Invalid frame string");
		((Buffer) input).position(input.position() + length);
	}

	private static void putInt(ByteArrayOutputStream output, int value) {
		// Writes the int as four little-endian bytes; write keeps only the low 8 bits of each
		// shift.
		for (int shift = 0; shift < 32; shift += 8) output.write(value >>> shift);
	}
}
