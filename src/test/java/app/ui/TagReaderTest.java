package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tag reader ProbeResult: ID3v1, MPEG frame headers, a Xing header and WMA (through WmaMetadataReader). ID3v2
 * and the MPEG-1 layer III header: LibraryJobsTest, in a track's info.
 */
public class TagReaderTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	private static ProbeResult probe(String name, byte[] data) throws Exception {
		Phone.put("tags/" + name, data);
		ProbeResult r = new ProbeResult();
		assertTrue(r.read("/c/tags/" + name, true, false, true));
		return r;
	}

	/** count frames of the given length whose header is h1 h2 h3 (after the 0xFF sync byte). */
	private static byte[] frames(int h1, int h2, int h3, int length, int count) {
		byte[] b = new byte[length * count];
		for (int i = 0; i < b.length; i += length) {
			b[i] = (byte) 0xff;
			b[i + 1] = (byte) h1;
			b[i + 2] = (byte) h2;
			b[i + 3] = (byte) h3;
		}
		return b;
	}

	@Test
	public void mpeg2LayerIIHeader() throws Exception {
		// FF F4 84 C8: MPEG-2 layer II with CRC, bitrate index 8 = 64 kbit/s, 24 kHz, mono, copyrighted;
		// a frame is 144 * 64000 / 24000 = 384 bytes
		ProbeResult r = probe("l2.mp2", frames(0xf4, 0x84, 0xc8, 384, 20));
		assertEquals("2", r.mpegVersion);
		assertEquals(2, r.layer);
		assertEquals(64, r.bitrate);
		assertEquals(24000, r.sampleRate);
		assertEquals("Mono", r.channelMode);
		assertTrue(r.hasCrc);
		assertTrue(r.copyrighted);
		assertFalse(r.original);
	}

	@Test
	public void xingHeaderGivesTheAverageBitrate() throws Exception {
		// MPEG-1 layer III stereo: the Xing header follows 32 bytes of side information; 100 frames of 417 bytes
		byte[] data = frames(0xfb, 0x90, 0x00, 417, 100);
		System.arraycopy("Xing".getBytes(StandardCharsets.ISO_8859_1), 0, data, 4 + 32, 4);
		ProbeResult r = probe("vbr.mp3", data);
		assertTrue(r.hasVbrHeader);
		r.setDuration(10);
		assertEquals(41700 * 8 / 10 / 1000, r.bitrate);
	}

	@Test
	public void id3v1Only() throws Exception {
		byte[] tag = new byte[128];
		put(tag, 0, "TAG");
		put(tag, 3, "Old Song");
		put(tag, 33, "Old Band");
		put(tag, 63, "Old Album");
		put(tag, 93, "1987");
		put(tag, 97, "fine");
		tag[126] = 4; // ID3v1.1 track number after a zero
		tag[127] = 8; // Jazz
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(frames(0xfb, 0x90, 0x44, 417, 40));
		b.write(tag);
		ProbeResult r = probe("v1.mp3", b.toByteArray());
		assertFalse(r.hasId3v2);
		assertTrue(r.hasId3v1);
		assertEquals("Old Song", r.title);
		assertEquals("Old Band", r.artist);
		assertEquals("Old Album", r.album);
		assertEquals("1987", r.year);
		assertEquals("fine", r.comment);
		assertEquals("4", r.trackNumber);
		assertEquals("Jazz", r.genre);
	}

	private static void put(byte[] b, int at, String text) {
		byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(t, 0, b, at, t.length);
	}

	@Test
	public void wmaHeaderObjects() throws Exception {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] title = utf16z("Night Song"), author = utf16z("The Band");
		le(content, title.length, 2);
		le(content, author.length, 2);
		le(content, 0, 6); // copyright, description, rating
		content.write(title);
		content.write(author);

		byte[] stream = new byte[54 + 18]; // stream properties, then a WAVEFORMATEX
		stream[56] = 2; // channels
		System.arraycopy(leBytes(44100, 4), 0, stream, 58, 4);
		System.arraycopy(leBytes(16000, 4), 0, stream, 62, 4); // bytes per second: 128 kbit/s

		ByteArrayOutputStream extended = new ByteArrayOutputStream();
		le(extended, 2, 2);
		byte[] name = utf16z("WM/AlbumTitle"), album = utf16z("Live Album");
		le(extended, name.length, 2);
		extended.write(name);
		le(extended, 0, 2); // a string
		le(extended, album.length, 2);
		extended.write(album);
		name = utf16z("WM/TrackNumber");
		le(extended, name.length, 2);
		extended.write(name);
		le(extended, 3, 2); // a DWORD
		le(extended, 4, 2);
		le(extended, 7, 4);

		ByteArrayOutputStream objects = new ByteArrayOutputStream();
		object(objects, "B7DC0791-A9B7-11CF-8EE6-00C00C205365", stream);
		object(objects, "75B22633-668E-11CF-A6D9-00AA0062CE6C", content.toByteArray());
		object(objects, "D2D0A440-E307-11D2-97F0-00A0C95EA850", extended.toByteArray());
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(guid("75B22630-668E-11CF-A6D9-00AA0062CE6C"));
		le(file, 30 + objects.size(), 8);
		le(file, 3, 4);
		file.write(1);
		file.write(2);
		file.write(objects.toByteArray());

		ProbeResult r = probe("song.wma", file.toByteArray());
		assertEquals(3, r.format);
		assertEquals("Night Song", r.title);
		assertEquals("The Band", r.artist);
		assertEquals("Live Album", r.album);
		assertEquals("7", r.trackNumber);
		assertEquals(128, r.bitrate);
		assertEquals(44100, r.sampleRate);
		assertEquals("Stereo", r.channelMode);
		byte[] f = file.toByteArray(); // a stream that gives the header in two reads
		WmaMetadataReader w = new WmaMetadataReader();
		w.parse("song.wma", new SequenceInputStream(new ByteArrayInputStream(f, 0, 40), new ByteArrayInputStream(f, 40, f.length - 40)));
		assertEquals("Live Album", w.album);
	}

	private static void object(ByteArrayOutputStream out, String guid, byte[] data) throws Exception {
		out.write(guid(guid));
		le(out, 24 + data.length, 8);
		out.write(data);
	}

	/** A GUID as ASF stores it: the first three groups little-endian. */
	private static byte[] guid(String text) {
		String[] g = text.split("-");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(leBytes((int) Long.parseLong(g[0], 16), 4), 0, 4);
		b.write(leBytes(Integer.parseInt(g[1], 16), 2), 0, 2);
		b.write(leBytes(Integer.parseInt(g[2], 16), 2), 0, 2);
		String rest = g[3] + g[4];
		for (int i = 0; i < rest.length(); i += 2)
			b.write(Integer.parseInt(rest.substring(i, i + 2), 16));
		return b.toByteArray();
	}

	private static byte[] utf16z(String text) {
		return (text + "\0").getBytes(StandardCharsets.UTF_16LE);
	}

	private static byte[] leBytes(long v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (v >> 8 * i);
		return b;
	}

	private static void le(ByteArrayOutputStream out, long v, int n) {
		out.write(leBytes(v, n), 0, n);
	}

}
