/*
 * Fills the public fields with the tags and stream properties of one audio file, read through a
 * FileConnection. read opens the file and sends names ending in .wma to WmaMetadataReader and
 * every other file to readMpeg, then closes both the stream and the connection. readMpeg reads the
 * stream once and only forwards: first an ID3v2 tag at offset 0, decoded by readId3v2 and
 * readFrameData, then an 8192-byte buffer searched for the first MPEG frame header, then a skip to
 * the last 128 bytes to look for an ID3v1 tag. The want flags set by read decide which frames get
 * decoded, and ID3v1 values fill only the fields that ID3v2 left null. audioBytes stays set after
 * read returns, and setDuration uses it to turn a duration into an average bitrate.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

// Reads the tags and the stream header of an audio file:
// ID3v2, ID3v1, the first MPEG frame with a Xing/Info/VBRI header; .wma files go to WmaMetadataReader
public final class ProbeResult
{
	/**
	 * tableIndex picks the row and the 4-bit bitrate index picks the column. Index 0 is free
	 * format and index 15 is rejected in frameLength before any lookup, so each row holds exactly
	 * 15 entries.
	 */
	private static final int[][] bitrates = new int[][] {
		{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},	// MPEG-1 layer I
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},	// MPEG-1 layer II
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},	// MPEG-1 layer III
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},	// MPEG-2/2.5 layer I
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}		// MPEG-2/2.5 layer II and III
	};
	/**
	 * rateIndex(version) picks the row, then the 2-bit sample rate index picks the column; index 3
	 * is rejected in frameLength.
	 */
	private static final int[][] sampleRates = new int[][] {
		{44100, 48000, 32000},	// MPEG-1
		{22050, 24000, 16000},	// MPEG-2
		{11025, 12000, 8000}	// MPEG-2.5
	};
	private static final String[] channelModes = new String[] {"Stereo", "Joint stereo", "Dual channel", "Mono"};
	/**
	 * Indexed by the ID3v1 genre byte and by the numbers in ID3v2 TCON text. A number past the end
	 * keeps the text unchanged in genreName and leaves genre unset in readId3v1.
	 */
	private static final String[] genres = new String[] {
		"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
		"New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
		"Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
		"Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
		"Alternative Rock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
		"Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
		"Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychedelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
		"Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebop", "Latin", "Revival", "Celtic", "Bluegrass",
		"Avantgarde", "Gothic Rock", "Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock", "Big Band", "Chorus", "Easy Listening", "Acoustic",
		"Humour", "Speech", "Chanson", "Opera", "Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove",
		"Satire", "Slow Jam", "Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul", "Freestyle",
		"Duet", "Punk Rock", "Drum Solo", "A cappella", "Euro-House", "Dance Hall", "Goa", "Drum & Bass", "Club-House", "Hardcore",
		"Terror", "Indie", "BritPop", "Afro-Punk", "Polsk Punk", "Beat", "Christian Gangsta Rap", "Heavy Metal", "Black Metal", "Crossover",
		"Contemporary Christian", "Christian Rock", "Merengue", "Salsa", "Thrash Metal", "Anime", "JPop", "Synthpop"
	};

	// frame kinds of the ID3v2 frames that are read
	private static final int TITLE = 1, ARTIST = 2, ALBUM = 3, YEAR = 4, GENRE = 5, TRACK = 6, COMPOSER = 7, COMMENT = 8, PICTURE = 9;

	/**
	 * Set by a SecurityException or by WmaMetadataReader reporting a denied read; read then
	 * returns false.
	 */
	public boolean failed;
	public String filePath;

	public String title, artist, album;
	public Image coverImage;	// the embedded cover
	public String year, genre, trackNumber, composer, comment;

	public long fileSize;
	public int format;	// 1 = MPEG audio, 3 = other (WMA)
	public String mpegVersion;
	public int layer;
	/**
	 * Zero for free-format frames; setDuration may replace it with an average.
	 */
	public int bitrate;	// kbit/s
	public int sampleRate;	// Hz
	public String channelMode;
	public boolean hasId3v2, hasId3v1, hasCrc, copyrighted, original;
	public boolean hasVbrHeader;	// a Xing/Info/VBRI header: the frame bitrate is not the average

	/**
	 * Starts as the file size. readMpeg removes the ID3v2 tag, the bytes before the first frame
	 * and an ID3v1 tag; setDuration divides what is left.
	 */
	private long audioBytes;
	/**
	 * Copied from read's arguments. They gate which ID3v2 frames get decoded and which fields
	 * readWma and readId3v1 fill.
	 */
	private boolean wantTags, wantCover, wantExtra;

	public ProbeResult()
	{
		super();
	}

	/**
	 * read resets only filePath, failed and the want flags. Other fields keep whatever an earlier
	 * call on the same instance set, unless this file overwrites them.
	 */
	public final boolean read(String path, boolean tags, boolean cover, boolean extra)
	{
		boolean success = false;
		FileConnection connection = null;
		InputStream in = null;

		filePath = path;
		failed = false;
		wantTags = tags;
		wantCover = cover;
		wantExtra = extra;

		// A null path returns false before any connection is opened, and failed stays false.
		if (path == null)
			return false;

		try
		{
			connection = (FileConnection)Connector.open("file://" + path, Connector.READ);
			fileSize = connection.fileSize();
			audioBytes = fileSize;
			in = connection.openInputStream();

			// .wma is matched in any letter case; every other extension goes to the MPEG parser.
			if (path.toLowerCase().endsWith(".wma"))
				readWma(path, in);
			else
				readMpeg(in);

			success = !failed;

		} catch (SecurityException e) {
			failed = true;
		} catch (Exception e) {
			// Any other exception, an IOException included, gives false but leaves failed unset.
			success = false;
		}

		// Closing runs in both outcomes, and close errors are dropped so they cannot change the
		// result.
		try
		{
			if (in != null)
				in.close();
			if (connection != null)
				connection.close();

		} catch (Exception e) { }

		return(success);
	}

	// the average bitrate of a VBR file, or of a file whose frames give none
	public final void setDuration(int seconds)
	{
		// The & and | here evaluate every term but give the same result as && and ||. Example:
		// 4,000,000 audio bytes over 250 seconds give 4,000,000 * 8 / 250 / 1000 = 128 kbit/s. A
		// file with no VBR header and a frame bitrate above 0 keeps that bitrate.
		if ((hasVbrHeader | bitrate < 1) & seconds > 0 & audioBytes > 0)
			bitrate = (int)(audioBytes * 8L / seconds / 1000L);
	}

	private void readWma(String path, InputStream in)
	{
		// Only the wanted tag groups are copied, but bitrate, sample rate and channel mode are
		// copied whenever parse succeeds.
		WmaMetadataReader reader = new WmaMetadataReader();

		if (reader.parse(path, in))
		{
			if (wantTags)
			{
				title = reader.title;
				artist = reader.author;
				album = reader.album;
			}

			if (wantExtra)
			{
				genre = reader.genre;
				year = reader.year;
				composer = reader.composer;
				trackNumber = reader.trackNumber;
			}

			bitrate = reader.bitrateKbps;
			sampleRate = reader.sampleRate;
			channelMode = reader.channelMode;
			format = 3;
		}

		// Set whether or not parse succeeded, so a denied read makes read return false.
		failed = reader.securityDenied;
	}

	private void readMpeg(InputStream in) throws IOException
	{
		// pos counts the bytes taken from the stream, so each later skip is a target offset minus
		// pos.
		long pos;
		long audioStart = 0;
		byte[] head = new byte[10];
		byte[] buffer;
		int headLength = 0;
		int length;

		// These 10 bytes are read once. The stream cannot go back, so they are either parsed as an
		// ID3v2 header or moved to the front of the frame buffer.
		pos = readFully(in, head, 0, head.length);

		// ID3v2 tag at the start
		if (pos == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3' && head[3] >= 2 && head[3] <= 4)
		{
			// Version byte 2, 3 or 4 means ID3v2.2, v2.3 or v2.4. Bytes 6 to 9 hold the tag size
			// as a synchsafe integer, not counting the 10-byte header.
			int version = head[3];
			int flags = head[5] & 0xFF;
			int size = synchsafe(head, 6);

			hasId3v2 = true;
			// Example: a tag size of 1000 puts the audio at offset 1010, or at 1020 when a v2.4
			// footer follows.
			audioStart = 10 + size;
			if (version == 4 && (flags & 0x10) != 0)	// footer
				audioStart += 10;

			if (wantTags | wantCover | wantExtra)
				pos += readId3v2(in, version, flags, size);

			// Skips whatever is left up to audioStart. If more than that was already read, the
			// count is zero or negative and skipFully skips nothing.
			pos += skipFully(in, audioStart - pos);
		}
		else
			headLength = (int)pos;

		// the first MPEG frame after the tag
		buffer = new byte[8192];
		// Without a tag, the bytes already read are the start of the audio and stay at the front
		// of the buffer; with a tag, headLength is 0 and nothing is copied.
		System.arraycopy(head, 0, buffer, 0, headLength);
		length = headLength + readFully(in, buffer, headLength, buffer.length - headLength);
		// pos now points just past the last byte of the buffer, which the ID3v1 step relies on.
		pos += length - headLength;

		// frame is an offset into the buffer, and buffer byte 0 lies at audioStart in the file in
		// both cases, so adding the two gives the frame's place in the file.
		int frame = findFrame(buffer, length);
		if (frame >= 0)
		{
			readFrame(buffer, frame, length);
			audioStart += frame;
		}

		// ID3v1 tag in the last 128 bytes
		if (fileSize >= 128 && fileSize - 128 >= audioStart)
		{
			byte[] tag = new byte[128];
			int got = 0;

			// When the tag starts beyond the buffer, skip to fileSize - 128 and read it; otherwise
			// part of it is already in the buffer.
			if (fileSize - 128 >= pos)
			{
				skipFully(in, fileSize - 128 - pos);
				got = readFully(in, tag, 0, tag.length);
			}
			else
			{
				// the tag starts inside the buffer
				int inBuffer = (int)(pos - (fileSize - 128));

				// Example: fileSize 5000 with the whole file buffered (pos 5000) gives inBuffer
				// 128, so the whole tag is copied from the end of the buffer and nothing more is
				// read.
				if (inBuffer <= 128 && inBuffer <= length)
				{
					System.arraycopy(buffer, length - inBuffer, tag, 0, inBuffer);
					got = inBuffer + readFully(in, tag, inBuffer, tag.length - inBuffer);
				}
			}

			// Only a full 128-byte block that starts with TAG counts as an ID3v1 tag.
			if (got == 128 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				readId3v1(tag);
		}

		if (fileSize > 0)
		{
			// Example: a 1,000,000-byte file with audio from offset 1010 and an ID3v1 tag leaves
			// 1,000,000 - 1010 - 128 = 998,862 bytes.
			audioBytes = fileSize - audioStart;
			if (hasId3v1)
				audioBytes -= 128;
		}
	}

	// reads the frames of an ID3v2 tag body; returns the bytes read
	private int readId3v2(InputStream in, int version, int flags, int size) throws IOException
	{
		// pos counts the bytes of the tag body used so far. A frame header is 6 bytes in v2.2
		// (3-byte id, 3-byte size) and 10 bytes in v2.3 and v2.4 (4-byte id, 4-byte size, 2 flag
		// bytes).
		int pos = 0;
		int headerLength = (version == 2) ? 6 : 10;
		byte[] header = new byte[headerLength];
		// Flag for unsynchronisation of the whole tag; each frame is undone after it is read.
		boolean unsync = (flags & 0x80) != 0;

		// extended header
		if (version > 2 && (flags & 0x40) != 0)
		{
			// The frame header array is reused to hold the 4 size bytes of the extended header.
			if (readFully(in, header, 0, 4) < 4)
				return(4);
			pos = 4;

			// In v2.4 the size is synchsafe and counts its own 4 bytes, hence the minus 4. In v2.3
			// it is a plain big-endian int that leaves them out.
			int extSize = (version == 4) ? synchsafe(header, 0) - 4 : readInt(header, 0, 4);
			if (extSize > 0)
				pos += skipFully(in, extSize);
		}

		// Stops before a header that would run past the end of the tag body.
		while (pos + headerLength <= size)
		{
			int got = readFully(in, header, 0, headerLength);
			pos += got;
			if (got < headerLength || header[0] == 0)	// padding
				break;

			String id;
			int frameSize;
			int frameFlags = 0;

			if (version == 2)
			{
				id = new String(header, 0, 3);
				frameSize = readInt(header, 3, 3);
			}
			else
			{
				id = new String(header, 0, 4);
				// Frame sizes are synchsafe in v2.4 and plain 32-bit in v2.3.
				frameSize = (version == 4) ? synchsafe(header, 4) : readInt(header, 4, 4);
				frameFlags = header[9] & 0xFF;
			}

			// A zero size, or a frame running past the tag, ends the scan, because the frames
			// after it cannot be found.
			if (frameSize <= 0 || pos + frameSize > size)
				break;

			int kind = frameKind(id);
			byte[] data = null;

			if (version == 3 && (frameFlags & 0xC0) != 0)	// compressed or encrypted
				kind = 0;
			// In v2.4, bits 0x08 and 0x04 mark compression and encryption; such frames are
			// skipped.
			if (version == 4 && (frameFlags & 0x0C) != 0)
				kind = 0;

			// Only frames of a wanted group are buffered, and only the first picture that decodes,
			// since later APIC frames are skipped once coverImage is set.
			if ((kind >= TITLE && kind <= ALBUM && wantTags)
				|| (kind >= YEAR && kind <= COMMENT && wantExtra)
				|| (kind == PICTURE && wantCover && coverImage == null))
			{
				try {
					// A frame too large for memory is skipped instead of ending the parse.
					data = new byte[frameSize];
				} catch (OutOfMemoryError e) { data = null; }
			}

			if (data == null)
			{
				pos += skipFully(in, frameSize);
				continue;
			}

			got = readFully(in, data, 0, frameSize);
			pos += got;
			if (got < frameSize)
				break;

			int start = 0;
			int end = frameSize;

			// Group id and data length bytes come before the frame content and are stepped over.
			if (version == 3 && (frameFlags & 0x20) != 0)	// group id
				start += 1;
			if (version == 4)
			{
				if ((frameFlags & 0x40) != 0)	// group id
					start += 1;
				if ((frameFlags & 0x01) != 0)	// data length indicator
					start += 4;
			}
			// Unsynchronisation is undone after the prefix bytes, and end shrinks by one for each
			// removed zero.
			if (unsync || (version == 4 && (frameFlags & 0x02) != 0))
				end = removeUnsync(data, start, end);

			// A frame with no content left after its prefixes is ignored.
			if (start < end)
				readFrameData(kind, version, data, start, end);
		}

		return(pos);
	}

	/**
	 * Maps the four-letter ids of v2.3 and v2.4 and the three-letter ids of v2.2 to the kind
	 * constants, with 0 meaning the frame is not read. TDRC is stored as the year.
	 */
	private static int frameKind(String id)
	{
		if (id.equals("TIT2") || id.equals("TT2")) return(TITLE);
		if (id.equals("TPE1") || id.equals("TP1")) return(ARTIST);
		if (id.equals("TALB") || id.equals("TAL")) return(ALBUM);
		if (id.equals("TYER") || id.equals("TDRC") || id.equals("TYE")) return(YEAR);
		if (id.equals("TCON") || id.equals("TCO")) return(GENRE);
		if (id.equals("TRCK") || id.equals("TRK")) return(TRACK);
		if (id.equals("TCOM") || id.equals("TCM")) return(COMPOSER);
		if (id.equals("COMM") || id.equals("COM")) return(COMMENT);
		if (id.equals("APIC") || id.equals("PIC")) return(PICTURE);
		return(0);
	}

	private void readFrameData(int kind, int version, byte[] data, int start, int end)
	{
		// The first content byte is the text encoding, 0 to 3, that decodeText and skipString
		// expect.
		int encoding = data[start];
		String text;

		if (kind == COMMENT)
		{
			// encoding, language (3), short description, text
			int textStart = skipString(data, start + 4, end, encoding);
			String description = decodeText(data, start + 4, end, encoding);

			text = decodeText(data, textStart, end, encoding);
			// The text is taken when no comment is set yet, or when this comment has no
			// description. A comment without a description therefore replaces an earlier one.
			if (text != null && (comment == null || description == null))
				comment = text;
			return;
		}

		if (kind == PICTURE)
		{
			// encoding, MIME type (or a 3 byte format in v2.2), picture type, description, picture data
			int i = start + 1;

			// v2.2 has a fixed 3-byte image format, while v2.3 and v2.4 have a zero-terminated
			// Latin-1 MIME type.
			if (version == 2)
				i += 3;
			else
				i = skipString(data, i, end, 0);

			// i + 1 steps over the picture type byte, then the description is skipped in the
			// frame's encoding.
			i = skipString(data, i + 1, end, encoding);

			if (i < end)
			{
				try {
					// An image the platform cannot decode leaves coverImage null, so a later
					// picture frame can still be tried.
					coverImage = Image.createImage(data, i, end - i);
				} catch (Throwable e) { coverImage = null; }
			}
			return;
		}

		// Text frames hold the content after the encoding byte, up to the first terminator. Empty
		// text decodes to null and overwrites the field.
		text = decodeText(data, start + 1, end, encoding);

		switch (kind)
		{
		case TITLE:
			title = text;
			break;
		case ARTIST:
			artist = text;
			break;
		case ALBUM:
			album = text;
			break;
		case YEAR:
			year = text;
			break;
		case GENRE:
			genre = genreName(text);
			break;
		case TRACK:
			trackNumber = text;
			break;
		case COMPOSER:
			composer = text;
			break;
		}
	}

	// "(17)", "(17)Rock", "17" or a name
	private static String genreName(String text)
	{
		if (text == null)
			return(null);

		String number = text;

		if (text.startsWith("("))
		{
			int close = text.indexOf(')');

			if (close < 0)
				return(text);
			// Example: "(17)Rock" returns "Rock", while "(17)" goes on with the number "17".
			if (close + 1 < text.length())	// a refinement follows the number
				return(text.substring(close + 1));

			number = text.substring(1, close);
			// RX and CR are the ID3v2 codes for Remix and Cover.
			if (number.equals("RX"))
				return("Remix");
			if (number.equals("CR"))
				return("Cover");
		}

		try
		{
			// Example: "17" or "(17)" gives genres[17], "Rock"; "Jazz" does not parse and comes
			// back unchanged.
			int n = Integer.parseInt(number);

			if (n >= 0 && n < genres.length)
				return(genres[n]);

		} catch (NumberFormatException e) { }

		return(text);
	}

	private void readId3v1(byte[] tag)
	{
		// Set even when no field is wanted, because readMpeg takes its 128 bytes off audioBytes.
		hasId3v1 = true;

		if (wantTags)
		{
			// Field offsets: title 3, artist 33 and album 63, 30 bytes each; then year 93 (4
			// bytes), comment 97 (30 bytes) and genre 127.
			if (title == null) title = latinText(tag, 3, 30);
			if (artist == null) artist = latinText(tag, 33, 30);
			if (album == null) album = latinText(tag, 63, 30);
		}

		if (wantExtra)
		{
			if (year == null) year = latinText(tag, 93, 4);

			if (tag[125] == 0 && tag[126] != 0)	// ID3v1.1: the track number ends the comment
			{
				if (comment == null) comment = latinText(tag, 97, 28);
				// The byte is read unsigned: 0x0C gives "12".
				if (trackNumber == null) trackNumber = String.valueOf(tag[126] & 0xFF);
			}
			else
			if (comment == null)
				comment = latinText(tag, 97, 30);

			int g = tag[127] & 0xFF;
			// Values past the end of the list, such as 255, leave genre unset.
			if (genre == null && g < genres.length)
				genre = genres[g];
		}
	}

	// the offset of the first frame header, checked against the next frame where that lies in the buffer
	private static int findFrame(byte[] buffer, int length)
	{
		// A header at i needs four bytes. A candidate is accepted when its next frame in the
		// buffer also has a valid header, when that next frame lies beyond the buffer, or when the
		// frame is free format (length 0), which cannot be checked.
		for (int i = 0; i + 4 <= length; i++)
		{
			int frameLength = frameLength(buffer, i);

			if (frameLength < 0)
				continue;

			int next = i + frameLength;
			if (frameLength == 0 || next + 4 > length || frameLength(buffer, next) >= 0)
				return(i);
		}

		return(-1);
	}

	// the length of the frame whose header is at i (0 for free format), or -1 when there is no header
	private static int frameLength(byte[] buffer, int i)
	{
		// A header starts with 11 set sync bits: 0xFF, then the top three bits of the next byte.
		if ((buffer[i] & 0xFF) != 0xFF || (buffer[i + 1] & 0xE0) != 0xE0)
			return(-1);

		int version = (buffer[i + 1] >> 3) & 3;	// 0 = 2.5, 1 reserved, 2 = 2, 3 = 1
		int layerBits = (buffer[i + 1] >> 1) & 3;	// 1 = III, 2 = II, 3 = I
		int bitrateIndex = (buffer[i + 2] >> 4) & 15;
		int rateIndex = (buffer[i + 2] >> 2) & 3;
		int padding = (buffer[i + 2] >> 1) & 1;

		// Rejects the reserved version, the reserved layer, bitrate index 15 and the reserved
		// sample rate index.
		if (version == 1 || layerBits == 0 || bitrateIndex == 15 || rateIndex == 3)
			return(-1);

		int layer = 4 - layerBits;
		int kbps = bitrates[tableIndex(version, layer)][bitrateIndex];
		int rate = sampleRates[rateIndex(version)][rateIndex];

		if (kbps == 0)
			return(0);
		if (layer == 1)
			return((12 * kbps * 1000 / rate + padding) * 4);
		// MPEG-2 and 2.5 layer III frames hold half the samples of MPEG-1, so the factor halves to
		// 72.
		if (layer == 3 && version != 3)
			return(72 * kbps * 1000 / rate + padding);
		// Example: MPEG-1 layer III at 128 kbit/s and 44100 Hz gives 144 * 128000 / 44100 = 417
		// bytes, or 418 with padding.
		return(144 * kbps * 1000 / rate + padding);
	}

	private static int tableIndex(int version, int layer)
	{
		if (version == 3)
			return(layer - 1);
		return(layer == 1 ? 3 : 4);
	}

	/**
	 * Version bits 3, 2 and 0 (MPEG-1, 2 and 2.5) select rows 0, 1 and 2; the reserved value 1 is
	 * rejected earlier.
	 */
	private static int rateIndex(int version)
	{
		if (version == 3) return(0);
		if (version == 2) return(1);
		return(2);
	}

	private void readFrame(byte[] buffer, int i, int length)
	{
		// The header at i has already passed frameLength, so each index below lies inside its
		// table.
		int version = (buffer[i + 1] >> 3) & 3;
		int b3 = buffer[i + 3] & 0xFF;
		int mode = b3 >> 6;

		format = 1;
		mpegVersion = (version == 3) ? "1" : ((version == 2) ? "2" : "2.5");
		layer = 4 - ((buffer[i + 1] >> 1) & 3);
		// The protection bit is 0 when a 16-bit CRC follows the header.
		hasCrc = (buffer[i + 1] & 1) == 0;
		bitrate = bitrates[tableIndex(version, layer)][(buffer[i + 2] >> 4) & 15];
		sampleRate = sampleRates[rateIndex(version)][(buffer[i + 2] >> 2) & 3];
		// mode is the top two bits of byte 3: 0 stereo, 1 joint stereo, 2 dual channel, 3 mono.
		channelMode = channelModes[mode];
		copyrighted = (b3 & 0x08) != 0;
		original = (b3 & 0x04) != 0;

		// Xing/Info after the side information, VBRI at a fixed place
		int side;
		// Side information takes 32 bytes in MPEG-1 (17 for mono) and 17 bytes in MPEG-2 and 2.5
		// (9 for mono).
		if (version == 3)
			side = (mode == 3) ? 17 : 32;
		else
			side = (mode == 3) ? 9 : 17;

		int xing = i + 4 + side;
		if (hasCrc)
			xing += 2;

		// Xing/Info is tried both with and without the 2 CRC bytes; VBRI is tried 32 bytes after
		// the 4-byte header. matches gives false where the bytes would lie past length.
		if (matches(buffer, xing, length, "Xing") || matches(buffer, xing, length, "Info")
			|| matches(buffer, i + 4 + side, length, "Xing") || matches(buffer, i + 4 + side, length, "Info")
			|| matches(buffer, i + 36, length, "VBRI"))
			hasVbrHeader = true;
	}

	private static boolean matches(byte[] buffer, int i, int length, String text)
	{
		// Each byte is compared with a char, which matches only for ASCII text.
		if (i + text.length() > length)
			return(false);

		for (int j = 0; j < text.length(); j++)
			if (buffer[i + j] != text.charAt(j))
				return(false);

		return(true);
	}

	// ISO-8859-1 text keeps its byte values; trailing blanks and zeros are dropped
	private static String latinText(byte[] data, int start, int count)
	{
		// Stops at the first zero byte, maps each byte to the char of the same value, then trims;
		// an all-blank field becomes null.
		StringBuffer text = new StringBuffer();

		for (int i = start; i < start + count; i++)
		{
			if (data[i] == 0)
				break;
			text.append((char)(data[i] & 0xFF));
		}

		return(emptyToNull(text.toString().trim()));
	}

	// decodes a string up to its terminator: 0 = ISO-8859-1, 1 = UTF-16 with BOM, 2 = UTF-16BE, 3 = UTF-8
	private static String decodeText(byte[] data, int start, int end, int encoding)
	{
		StringBuffer text = new StringBuffer();
		int i = start;

		// Encoding 1 takes its byte order from the BOM and falls back to big-endian when there is
		// none; encoding 2 is always big-endian.
		if (encoding == 1 || encoding == 2)
		{
			boolean little = false;

			if (encoding == 1 && i + 1 < end)
			{
				if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xFE)
				{
					little = true;
					i += 2;
				}
				else
				if ((data[i] & 0xFF) == 0xFE && (data[i + 1] & 0xFF) == 0xFF)
					i += 2;
			}

			for (; i + 1 < end; i += 2)
			{
				int c = little ? ((data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8))
					: (((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF));

				// A 16-bit zero is the terminator.
				if (c == 0)
					break;
				text.append((char)c);
			}
		}
		else
		if (encoding == 3)
		{
			while (i < end && data[i] != 0)
			{
				int c = data[i++] & 0xFF;

				// Four-byte sequences become '?' and their three continuation bytes are skipped.
				if (c >= 0xF0)	// outside the 16 bit range
				{
					c = '?';
					i += 3;
				}
				else
				if (c >= 0xE0 && i + 1 < end)
				{
					// Example: E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
					c = ((c & 0x0F) << 12) | ((data[i] & 0x3F) << 6) | (data[i + 1] & 0x3F);
					i += 2;
				}
				else
				if (c >= 0xC0 && i < end)
				{
					c = ((c & 0x1F) << 6) | (data[i] & 0x3F);
					i++;
				}

				text.append((char)c);
			}
		}
		else
		{
			// Encoding 0, and any value not handled above, is read as ISO-8859-1.
			for (; i < end && data[i] != 0; i++)
				text.append((char)(data[i] & 0xFF));
		}

		return(emptyToNull(text.toString().trim()));
	}

	// the offset after a terminated string
	private static int skipString(byte[] data, int i, int end, int encoding)
	{
		// UTF-16 strings end at a 00 00 pair, checked in even steps from i; other encodings end at
		// the first zero byte. With no terminator the result is end.
		if (encoding == 1 || encoding == 2)
		{
			for (; i + 1 < end; i += 2)
				if (data[i] == 0 && data[i + 1] == 0)
					return(i + 2);
			return(end);
		}

		for (; i < end; i++)
			if (data[i] == 0)
				return(i + 1);
		return(end);
	}

	private static String emptyToNull(String text)
	{
		if (text.length() < 1)
			return(null);
		return(text);
	}

	// undoes the ID3v2 unsynchronisation (0xFF 0x00 -> 0xFF) in place; returns the new end
	private static int removeUnsync(byte[] data, int start, int end)
	{
		// Example: FF 00 E0 becomes FF E0 and the method returns start + 2; only a zero right
		// after 0xFF is dropped.
		int to = start;

		for (int from = start; from < end; from++)
		{
			data[to++] = data[from];
			if ((data[from] & 0xFF) == 0xFF && from + 1 < end && data[from + 1] == 0)
				from++;
		}

		return(to);
	}

	private static int synchsafe(byte[] data, int i)
	{
		// Each byte gives 7 bits: 00 00 02 01 gives 2 * 128 + 1 = 257.
		return(((data[i] & 0x7F) << 21) | ((data[i + 1] & 0x7F) << 14) | ((data[i + 2] & 0x7F) << 7) | (data[i + 3] & 0x7F));
	}

	private static int readInt(byte[] data, int i, int count)
	{
		int value = 0;

		// Big-endian unsigned bytes: count is 3 for v2.2 frame sizes and 4 elsewhere.
		for (int j = 0; j < count; j++)
			value = (value << 8) | (data[i + j] & 0xFF);

		return(value);
	}

	private static int readFully(InputStream in, byte[] buffer, int offset, int count) throws IOException
	{
		int total = 0;

		while (total < count)
		{
			// read may return fewer bytes than asked, hence the loop; the total falls short of
			// count only at the end of the stream.
			int got = in.read(buffer, offset + total, count - total);
			if (got < 0)
				break;
			total += got;
		}

		return(total);
	}

	private static long skipFully(InputStream in, long count) throws IOException
	{
		long total = 0;

		while (total < count)
		{
			// skip may return 0 before the end of the stream, so one read decides: -1 stops the
			// loop, any other value counts as one byte skipped. A zero or negative count skips
			// nothing.
			long got = in.skip(count - total);

			if (got <= 0)
			{
				if (in.read() < 0)	// end of the stream
					break;
				got = 1;
			}
			total += got;
		}

		return(total);
	}
}
