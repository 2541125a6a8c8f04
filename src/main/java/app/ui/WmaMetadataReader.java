/*
 * Pulls stream properties and tags from the start of a .wma file. parse reads up to 90000 bytes
 * into one buffer and checks that it begins with headerGuid. It then walks the header's objects,
 * each a 16-byte GUID followed by a size, and parseObject dispatches on the GUID to fill channel
 * mode, sample rate, bitrate, title, author and extended tags. Every number is read little-endian,
 * and every string is decoded as UTF-16LE. parse resets all fields on each call, and any exception
 * makes it return false, keeping fields already filled.
 */
package app.ui;

import java.io.InputStream;

import app.CommandInterceptor;

public final class WmaMetadataReader
{
	/**
	 * Kept as 0-255 ints so matchGuid can compare them with masked unsigned buffer bytes.
	 */
	private final int[] headerGuid = new int[] { 48, 38, 178, 117, 142, 102, 207, 17, 166, 217, 0, 170, 0, 98, 206, 108 };
	private final int[] audioStreamGuid = new int[] { 145, 7, 220, 183, 183, 169, 207, 17, 142, 230, 0, 192, 12, 32, 83, 101 };
	private final int[] contentDescriptionGuid = new int[] { 51, 38, 178, 117, 142, 102, 207, 17, 166, 217, 0, 170, 0, 98, 206, 108 };
	private final int[] extendedContentGuid = new int[] { 64, 164, 208, 210, 7, 227, 210, 17, 151, 240, 0, 160, 201, 94, 168, 80 };
	
	public boolean securityDenied;
	
	public int bitrateKbps;
	public int sampleRate;
	public String channelMode;
		
	public String author;
	public String title;
	public String album;
	public String genre;
	public String year;
	public String composer;
	public String publisher;
	public String trackNumber;
		
	public WmaMetadataReader()
	{
		super();
		
		reset();
	}
	
	private void reset()
	{
		bitrateKbps = 0;
		sampleRate = 0;
		channelMode = null;
		
		author = null;
		title = null;
		album = null;
		genre = null;
		year = null;
		composer = null;
		publisher = null;
		trackNumber = null;
		
		securityDenied = false;
	}
	
	public final boolean parse(String fileName, InputStream is)
	{
		boolean success;

		success = false;
		reset();
		// A null argument or a name not ending in ".wma", in any case, returns false with all
		// fields reset.
		if ((is == null) || (fileName == null))
		{
			return false;
		}
		fileName = fileName.toLowerCase();
		if (!fileName.endsWith(".wma"))
		{
			return false;
		}
		try
		{
			byte[] buffer;
			int got;
			int count;
			
			// Fills the buffer until it is full or read returns 0 or -1, so only the first 90000
			// bytes are examined. Offsets past the buffer throw, and the catch below turns that
			// into false.
			buffer = new byte[90000];
			got = 0;
			while ((got < buffer.length) && ((count = is.read(buffer, got, buffer.length - got)) > 0))
			{
				got += count;
			}
			if (!matchGuid(buffer, headerGuid, 0))
			{
				return false;
			}
			int headerSize;
			int i;
			int num;
			int objectSize;
			int j;
			
			// The header size is the low 32 bits of the 8-byte field at offset 16. The object
			// count follows at 24, and the first object starts at 30 after 6 more bytes are
			// skipped.
			i = headerGuid.length;
			headerSize = readDword(buffer, i);
			i += 8;
			CommandInterceptor.out.println(headerSize);
			num = readDword(buffer, i);
			i += 4 + 2;
			CommandInterceptor.out.println(num);
			byte[] objectGuid;
			
			objectGuid = new byte[16];
			// Each object starts with its GUID, then its size, of which only the low 32 bits are
			// read.
			for (j = 1; j <= num; j++)
			{
				System.arraycopy(buffer, i, objectGuid, 0, objectGuid.length);
				i += objectGuid.length;
				objectSize = readDword(buffer, i);
				i += 4;
				parseObject(objectGuid, buffer, i);
				// The position has already moved 20 bytes into the object, so this lands on the
				// next object; an object of size 100 at offset 30 leads to offset 130.
				i += (objectSize - 4 - objectGuid.length);
			}
			
			success = true;
		}
		catch (java.lang.SecurityException e)
		{
			securityDenied = true;
		}
		catch (Exception e)
		{}
		return success;
	}

	/**
	 * Compares guid.length bytes from startIndex, or fewer if the buffer ends first, and returns
	 * true when every compared byte matches.
	 */
	private static boolean matchGuid(byte[] buffer, int[] guid, int startIndex)
	{
		boolean result;
		int i;

		result = true;
		for (i = startIndex; i < buffer.length; i++)
		{
			if (i - startIndex >= guid.length)
			{
				break;
			}
			if ((buffer[i] & 0xFF) != guid[i - startIndex])
			{
				result = false;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Little-endian: bytes 0x10 0x27 0x00 0x00 give 10000.
	 */
	private static int readDword(byte[] buffer, int startIndex)
	{
		int result;

		result = 0;
		result =
			((buffer[startIndex + 3] & 0xFF) << 24)
			| ((buffer[startIndex + 2] & 0xFF) << 16)
			| ((buffer[startIndex + 1] & 0xFF) << 8)
			| ((buffer[startIndex + 0] & 0xFF));
		return result;
	}
	/**
	 * Little-endian: bytes 0x02 0x00 give 2.
	 */
	private static int readWord(byte[] buffer, int startIndex)
	{
		int result;

		result = 0;
		result =
			((buffer[startIndex + 1] & 0xFF) << 8)
			| ((buffer[startIndex + 0] & 0xFF));
		return result;
	}

	/**
	 * startIndex points at the 4 upper size bytes, so the audio offsets are measured from there,
	 * and the other parsers are given startIndex + 4 to skip them.
	 */
	private void parseObject(byte[] guid, byte[] buffer, int startIndex)
	{
		if (matchGuid(guid, audioStreamGuid, 0))
		{
			int channelCount;
			
			channelCount = readWord(buffer, startIndex + 60);
			switch (channelCount)
			{
			case 0x0001:
				channelMode = "Mono";
				break;
			case 0x0002:
				channelMode = "Stereo";
				break;
			default:
				channelMode = "Unkown";
				break;
			}
			sampleRate = readDword(buffer, startIndex + 62);
			// Example: 16000 read here gives 16000 * 8 / 1000 = 128.
			bitrateKbps = readDword(buffer, startIndex + 66) * 8 / 1000;
			return;
		}
		else if (matchGuid(guid, extendedContentGuid, 0))
		{
			parseExtendedContent(buffer, startIndex + 4);
		}
		else if (matchGuid(guid, contentDescriptionGuid, 0))
		{
			parseContentDescription(buffer, startIndex + 4);
		}
	}

	/**
	 * Reads five word-sized byte lengths, then the strings in that order. Only the first two are
	 * stored, as title and author.
	 */
	private String parseContentDescription(byte[] buffer, int startIndex)
	{
		String result = null;
		final int tagTitle = 0;
		final int tagAuthor = 1;
		int[] fieldLens;
		int i;
		int j;
		int offset;
		String[] obj;
		
		offset = 0;
		fieldLens = new int[5];
		for (j = 0; j < fieldLens.length; j++)
		{
			fieldLens[j] = readWord(buffer, startIndex + offset);
			offset += 2;
		}
		obj = new String[5];
		for (i = 0, j = 0; i < 5; i++)
		{
			// A zero length means the field has no bytes, so the offset does not move.
			if (fieldLens[i] > 0)
			{
				obj[i] = readString(buffer, startIndex + offset, fieldLens[i]);
				offset += fieldLens[i];
				switch (i)
				{
				case tagTitle:
					title = obj[i];
					break;
				case tagAuthor:
					author = obj[i];
					break;
				}
			}
			else
			{
				obj[i] = null;
			}
		}
		
		return result;
	}

	/**
	 * Starts with a word count of descriptors. Each one holds a name length, the name, a type
	 * word, a value length and the value. Only types 0 and 3 are used, and every other type is
	 * skipped by its length.
	 */
	private String parseExtendedContent(byte[] buffer, int startIndex)
	{
		String result = null;
		int i;
		int num;
		int nameLength;
		int offset;
		String name;
		int type;
		int valueLength;
		
		offset = 0;
		num = readWord(buffer, startIndex);
		offset += 2;
		for (i = 1; i <= num; i++)
		{
			nameLength = readWord(buffer, startIndex + offset);
			offset += 2;
			name = readString(buffer, startIndex + offset, nameLength);
			offset += nameLength;
			
			type = readWord(buffer, startIndex + offset);
			offset += 2;
			switch (type)
			{
			//unicode string	
			case 0x0000:
				valueLength = readWord(buffer, startIndex + offset);
				offset += 2;
				setTag(name, readString(buffer, startIndex + offset, valueLength));
				offset += valueLength;
				break;
			//boolean
			case 0x0002:
				valueLength = readWord(buffer, startIndex + offset);
				offset += 2;
				offset += valueLength;
				break;
			//dword
			case 0x0003:
				valueLength = readWord(buffer, startIndex + offset);
				offset += 2;
				setTrackNumber(name, readValue(buffer, startIndex + offset, valueLength));
				offset += valueLength;
				break;
			//Qword
			case 0x0004:
				valueLength = readWord(buffer, startIndex + offset);
				offset += 2;
				offset += valueLength;
				break;
			default:
				valueLength = readWord(buffer, startIndex + offset);
				offset += 2;
				offset += valueLength;
				break;
			}			
			CommandInterceptor.out.println(name + ": " + type);
		}
		return result;
	}
	
	/**
	 * Names must match exactly and are case-sensitive; unknown names are ignored. decodeUtf16
	 * drops the final character, so names arrive without their terminator.
	 */
	private void setTag(String name, String value)
	{
		if (name != null)
		{
			if (name.equals("WM/AlbumTitle"))
			{
				album = value;
			}
			else if (name.equals("WM/Genre"))
			{
				genre = value;
			}
			else if (name.equals("WM/Year"))
			{
				year = value;
			}
			else if (name.equals("WM/Composer"))
			{
				composer = value;
			}
			else if (name.equals("WM/Publisher"))
			{
				publisher = value;
			}
		}
	}
	
	private void setTrackNumber(String name, long value)
	{
		if ((name != null) && (name.equals("WM/TrackNumber")))
		{
			// Stored as decimal text, e.g. 5 becomes "5".
			trackNumber = value + "";
		}
	}
	
	/**
	 * length is in bytes, and an odd count rounds down. The result is capped at 4096 characters,
	 * while callers still advance by the full length.
	 */
	private String readString(byte[] buffer, int startIndex, int length)
	{
		String result = null;
		byte[] readBuffer;
		int k;
		
		k = length / 2;
		if (k > 4096)
		{
			k = 4096;
		}
		readBuffer = new byte[k * 2];
		System.arraycopy(buffer, startIndex, readBuffer, 0, readBuffer.length);
		result = decodeUtf16(readBuffer, 0, readBuffer.length);
		return result;
	}
	
	private int readValue(byte[] buffer, int startIndex, int length)
	{
		int result = 0;
		
		// Chooses by half the byte length. A 4-byte value takes case 2 and is read as its low
		// word, so bytes 05 00 00 00 give 5. An 8-byte value is read as its low dword, and other
		// lengths give 0.
		switch (length / 2)
		{
		case 2:
			result = readWord(buffer, startIndex);
			break;
		case 4:
			result = readDword(buffer, startIndex);
			break;
		}
		return result;
	}
	
	// little-endian; the last character (terminator) is dropped
	private static String decodeUtf16(byte[] data, int pos, int numBytes)
	{
		String result;
		char[] charData;
		int numChars;
		int i;
		
		result = null;
		// Returns null for fewer than 2 bytes or a range past the end of data.
		if ((data == null)
			|| ((pos + numBytes) > data.length)
			|| (numBytes < 2)
			)
		{
			return null;
		}
		// Example: 10 bytes give 4 characters, and the final 2 bytes are not decoded.
		numChars = (numBytes - 2) / 2;
		charData = new char[numChars];
		for (i = 0; i < charData.length; i++)
		{
			// The high byte is not masked, but the char cast keeps only the low 16 bits, so sign
			// extension does not change the result.
			charData[i] = (char)
			(
				(data[pos + 1] << 8)
				| (data[pos + 0] & 0xFF)
			);
			pos += 2;
		}
		result = new String(charData);
		return result;
	}
}
