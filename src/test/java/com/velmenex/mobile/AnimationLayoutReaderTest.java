/*
 * Checks AnimationLayoutReader by feeding it definitions built in memory and comparing the layout
 * bytes or the exact IOException message it produces. The Definition builder writes each input
 * field by field. WALK and its expected WALK_LAYOUT serve as the valid case, both plain and
 * wrapped by compress. Each rejection test changes one field of an otherwise well-formed input so
 * that exactly one check fails.
 */
package com.velmenex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;
import org.junit.Test;

public final class AnimationLayoutReaderTest {
	private static final int MAGIC = -559022380;
	private static final int MAX_FILE = 64 * 1024 * 1024;

	// Writes definitions and layouts as the reader expects them: little-endian ints (floats as their bits),
	// length-prefixed UTF-8 strings.
	private static final class Definition {
		private final ByteArrayOutputStream output = new ByteArrayOutputStream();

		Definition ints(int... values) {
			// Emits the low byte first; ByteArrayOutputStream.write keeps only the low eight bits
			// of each shifted value, so -1 becomes four 0xFF bytes.
			for (int value : values) for (int shift = 0; shift < 32; shift += 8) output.write(value >>> shift);
			return this;
		}

		Definition bytes(byte[] data) {
			output.write(data, 0, data.length);
			return this;
		}

		Definition text(String value) {
			byte[] data = value.getBytes(StandardCharsets.UTF_8);
			return ints(data.length).bytes(data);
		}

		// The six header fields, then one five-int track record per frame count.
		Definition header(int... frameCounts) {
			// The third field is the track count and the sixth is the track record width; 20
			// matches the five ints written per track below.
			ints(0, 0, frameCounts.length, 0, 0, 20);
			for (int frames : frameCounts) ints(0, 0, 0, frames, 0);
			return this;
		}

		// The transform block: one 48-byte frame per value, the value at offset 24, then six
		// empty strings per frame.
		Definition frames(float... values) {
			ints(48);
			// The float's raw bits sit at int index 6 of twelve, which is byte offset 24 of the
			// 48-byte frame.
			for (float value : values) ints(0, 0, 0, 0, 0, 0, Float.floatToRawIntBits(value), 0, 0, 0, 0, 0);
			// Each empty string is a zero length prefix with no bytes, so the six per frame are
			// six zero ints.
			return ints(new int[values.length * 6]);
		}

		byte[] toByteArray() {
			return output.toByteArray();
		}
	}

	private static final byte[] WALK = new Definition().header(3, 4, 1)
		.text("walk").frames(0.5f, -10000f, -1f)
		.text("fade").frames(-1f, -10000f, 0.25f, -10000f)
		.text("hide").frames(-1f).toByteArray();

	/**
	 * Expected output: two leading ints, then each track name followed by three ints, the first
	 * being that track's frame count.
	 */
	private static final byte[] WALK_LAYOUT = new Definition().ints(3, 3)
		.text("walk").ints(3, 0, 2)
		.text("fade").ints(4, 2, 2)
		.text("hide").ints(1, 0, 0).toByteArray();

	private static byte[] compress(byte[] plain, int length) {
		Deflater deflater = new Deflater();
		deflater.setInput(plain);
		deflater.finish();
		byte[] buffer = new byte[plain.length + 64];
		int size = deflater.deflate(buffer);
		deflater.end();
		// The wrapped form is MAGIC, the declared uncompressed length, then the zlib stream. The
		// buffer gets 64 spare bytes because deflate is called only once.
		return new Definition().ints(MAGIC, length).bytes(Arrays.copyOf(buffer, size)).toByteArray();
	}

	private static String name(int length) {
		return new String(new char[length]).replace('\0', 'a');
	}

	private static byte[] read(byte[] definition) throws IOException {
		return AnimationLayoutReader.read(new ByteArrayInputStream(definition));
	}

	private static void assertFails(String message, byte[] definition) {
		// The message is compared exactly, so each case below pins down which check fires.
		assertEquals(message, assertThrows(IOException.class, () -> read(definition)).getMessage());
	}

	@Test
	public void readsPlainDefinition() throws IOException {
		assertArrayEquals(WALK_LAYOUT, read(WALK));
		// With no tracks the layout is two zero ints and nothing else.
		assertArrayEquals(new byte[8], read(new Definition().header().toByteArray()));
	}

	@Test
	public void readsCompressedDefinition() throws IOException {
		assertArrayEquals(WALK_LAYOUT, read(compress(WALK, WALK.length)));
	}

	@Test
	public void rejectsBadHeader() {
		assertFails("Truncated animation header", new byte[0]);
		assertFails("Unknown animation format", new Definition().ints(1, 0).toByteArray());
		byte[] schema = new Definition().ints(1, 0, 0, 0, 0, 20).toByteArray();
		assertFails("Invalid animation schema", compress(schema, schema.length));
	}

	@Test
	public void rejectsBadCompressedPayload() {
		byte[] compressed = compress(WALK, WALK.length);
		// A single 0xFF... int after the header cannot start a zlib stream.
		assertFails("Invalid compressed animation", new Definition().ints(MAGIC, WALK.length, -1).toByteArray());
		assertFails("Truncated animation payload", Arrays.copyOf(compressed, compressed.length / 2));
		// The stream is intact but inflates to one byte fewer than declared.
		assertFails("Animation payload length mismatch", compress(WALK, WALK.length + 1));
		// Bytes left after a complete stream also count as a length mismatch.
		assertFails("Animation payload length mismatch", new Definition().bytes(compressed).ints(0).toByteArray());
	}

	@Test
	public void rejectsBadTrackTable() {
		assertFails("Invalid animation tracks", new Definition().ints(0, 0, 0, 0, 0, 21).toByteArray());
		// 4097 tracks are rejected even when every record is present.
		assertFails("Invalid animation tracks", new Definition().ints(0, 0, 4097, 0, 0, 20).bytes(new byte[4097 * 20]).toByteArray());
		// Declares one track but supplies no record bytes for it.
		assertFails("Invalid animation tracks", new Definition().ints(0, 0, 1, 0, 0, 20).toByteArray());
		assertFails("Invalid frame count", new Definition().header(0).toByteArray());
		assertFails("Invalid frame count", new Definition().header(1000001).toByteArray());
	}

	@Test
	public void rejectsBadTransformBlock() {
		// A frame width of 47 is refused while 48 is accepted.
		assertFails("Invalid transform block", new Definition().header(1).text("walk").ints(47).bytes(new byte[72]).toByteArray());
		// The header promises two frames but the block holds one.
		assertFails("Invalid transform block", new Definition().header(2).text("walk").frames(0f).toByteArray());
		assertFails("Invalid frame value", new Definition().header(1).text("walk").frames(Float.NaN).toByteArray());
		assertFails("Invalid frame value", new Definition().header(1).text("walk").frames(Float.NEGATIVE_INFINITY).toByteArray());
	}

	@Test
	public void rejectsBadStrings() {
		// 1025 bytes is over the name limit; the oversize test below uses 1024, which passes.
		assertFails("Invalid track name", new Definition().header(1).text(name(1025)).frames(0f).toByteArray());
		assertFails("Null in track name", new Definition().header(1).text("wa\0lk").frames(0f).toByteArray());
		// Four 0xFF bytes are not UTF-8.
		assertFails("Invalid track name encoding", new Definition().header(1).ints(4, -1).frames(0f).toByteArray());
		// One frame whose sixth string claims more bytes than are left.
		assertFails("Invalid frame string", new Definition().header(1).text("walk").ints(48).ints(new int[12]).ints(0, 0, 0, 0, 0, 100).toByteArray());
	}

	@Test
	public void rejectsTrailingAndCutOffData() {
		assertFails("Trailing animation data", new Definition().bytes(WALK).ints(0).toByteArray());
		// The track table ends the buffer, so reading the first name runs past its end.
		assertFails("Invalid animation definition", new Definition().header(1).toByteArray());
	}

	@Test
	public void rejectsOversizedInput() {
		// One byte past MAX_FILE is rejected before any parsing.
		assertFails("Animation file too large", new byte[MAX_FILE + 1]);
		assertFails("Invalid animation length", new Definition().ints(MAGIC, MAX_FILE + 1).toByteArray());
		int[] frameCounts = new int[2100];
		Arrays.fill(frameCounts, 1);
		Definition huge = new Definition().header(frameCounts);
		// 2100 tracks stay under the 4097 rejected above and each name is the accepted 1024 bytes,
		// so only the total output size can trip the check.
		for (int track = 0; track < frameCounts.length; ++track) huge.text(name(1024)).frames(0f);
		assertFails("Animation layout too large", huge.toByteArray());
	}
}
