/*
 * Static helpers shared by the UI: default key codes, path splitting on '/', a cached list of file
 * roots, font choice by number, clock and duration text, Cyrillic conversion and big-endian UTF-16
 * encoding. roots is filled on the first isListed call; cleanup drops it and puts every key field
 * back to its initial value. encodeLines and linesFromBytes form a pair: the first writes each
 * line followed by '\r' at two bytes per char, and the second splits that byte form back into
 * lines.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;

import app.CommandInterceptor;

public final class TextUtil {
	/**
	 * Mutable key codes; a change made elsewhere lasts until cleanup restores these defaults.
	 */
	public static byte leftSoftKey = -6;

	public static byte rightSoftKey = -7;

	public static byte leftKey = -13;

	public static byte rightKey = -14;

	public static byte clearKey = -11;

	public static byte upAltKey = -36;

	public static byte downAltKey = -37;

	public static byte selectKey = -39;

	private static String[] roots;

	/**
	 * Exact string match against the cached roots; if FileBrowser returns null, roots stays null
	 * and the next call lists them again.
	 */
	public static boolean isListed(String name) {
		if( roots == null) {
			FileBrowser browser = new FileBrowser();
			roots = browser.listRoots();
		}

		boolean found = false;
		if(roots != null) {
			for(int i = 0; i < roots.length; ++i) {
				if(roots[i].compareTo(name) == 0) {
					found = true;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Copies up to the second '/', adding that slash only when withSlash is set: "/e/music/a.mp3"
	 * gives "/e" or "/e/". A path with one slash is returned whole.
	 */
	public static String rootOfPath(String path, boolean withSlash) {
		String result = "";
		byte slashes = 0;
		int i = 0;

		while(true) {
			if(i < path.length()) {
				if(path.charAt(i) == '/') {
					++slashes;
				}

				if(slashes <= 1) {
					result = result + path.charAt(i);
					++i;
					continue;
				}

				if(withSlash) {
					result = result + path.charAt(i);
				}
			}

			return result;
		}
	}

	public static String pathHead(String path) {
		String result = "";
		byte slashes = 0;
		int i = 0;

		while(true) {
			if(i < path.length()) {
				result = result + path.charAt(i);
				if(path.charAt(i) == '/') {
					++slashes;
				}

				if(slashes <= 2) {
					++i;
					continue;
				}
			}

			return result;
		}
	}

	/**
	 * Keeps everything through the last '/': "/a/b.mp3" gives "/a/". Without any slash the scan
	 * stops at 0 and only the first char is returned.
	 */
	public static String parentPath(String path) {
		if(path == null) return null;
		int slash = path.length() - 1;

		while(path.charAt(slash) != '/' & slash > 0) {
			--slash;
		}

		return path.substring(0, slash + 1);
	}

	/**
	 * Takes the part after the last '/' and cuts it at its last '.': "/e/a.b.mp3" gives "a.b". A
	 * name without a dot is kept whole, and one whose only dot comes first gives "".
	 */
	public static String fileBaseName(String path) {
		if(path == null) return null;
		if(path.length() < 1) return null;
		int end = path.length();
		int slash = path.length() - 1;

		while(path.charAt(slash) != '/' & slash > 0) {
			--slash;
		}

		String fileName = path.substring(slash + 1, end);
		end = fileName.length() - 1;

		while(fileName.charAt(end) != '.' & end > 0) {
			--end;
		}
		if(fileName.charAt(end) != '.') {
			end = fileName.length();
		}

		return fileName.substring(0, end);
	}

	/**
	 * Sizes 1 to 5 pick a system font; any other value gives bold small.
	 */
	public static Font fontForSize(int size) {
		Font font = null;
		if(size == 1) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} else if(size == 2) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		} else if(size == 3) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		} else if(size == 4) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		} else if(size == 5) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		} else {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}

		return font;
	}

	/**
	 * Builds HH:MM with hourOffset added to the hour and one wrap past 23: hour 22 with offset 3
	 * gives 25, shown as 01. An exception leaves whatever was already appended.
	 */
	public static String formatClock(byte hourOffset) {
		long now = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		StringBuffer buffer = new StringBuffer();

		try {
			calendar.setTime(new Date(now));
			int value = calendar.get(Calendar.HOUR_OF_DAY) + hourOffset;
			if(value > 23) {
				value -= 24;
			}

			if(value < 10) {
				buffer.append("0");
			}

			buffer.append(value);
			buffer.append(':');
			value = calendar.get(Calendar.MINUTE);
			if(value < 10) {
				buffer.append("0");
			}

			buffer.append(value);
		} catch (Exception e) {
			;
		}

		return buffer.toString();
	}

	public static boolean hasFileProtocol() {
		boolean found = false;
		String[] protocols;
		// A null content type asks for the protocols of all content types.
		if((protocols = Manager.getSupportedProtocols((String)null)) != null) {
			for(int i = 0; i < protocols.length; ++i) {
				if(protocols[i].compareTo("file") == 0) {
					found = true;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Example: 3725 seconds give 62 minutes, then 1 hour and 2 minutes, so "1:02:05". Hours also
	 * appear when seconds alone pass an hour and are not padded; zero or negative seconds give the
	 * placeholder.
	 */
	public static String formatTime(int seconds, int totalSeconds) {
		// hours are shown when the total reaches an hour
		boolean withHours = totalSeconds / 60 > 59;
		String text = "00:00";
		if(withHours) {
			text = "0:00:00";
		}

		if(seconds > 0) {
			StringBuffer buffer = new StringBuffer();
			int hours = 0;
			int minutes = seconds / 60;
			int secs = seconds % 60;
			if(minutes > 59) {
				hours = minutes / 60;
				minutes %= 60;
			}

			if(hours > 0 | withHours) {
				buffer.append(hours);
				buffer.append(':');
			}

			if(minutes < 10) {
				buffer.append(0);
			}

			buffer.append(minutes);
			buffer.append(':');
			if(secs < 10) {
				buffer.append(0);
			}

			buffer.append(secs);
			text = buffer.toString();
		}

		return text;
	}

	// Maps Windows-1251 Cyrillic codes to Unicode; stops at the first zero char.
	public static String fromCp1251(String text) {
		if(text == null) return text;
		StringBuffer buffer = new StringBuffer();
		int code = 0;

		for(int i = 0; i < text.length(); ++i) {
			// Example: 192 plus 848 is 1040; 168 and 184 are handled apart as 1025 and 1105.
			if((code = text.charAt(i)) >= 192 & code <= 255) {
				code += 848;
			}

			if(code == 168) {
				code = 1025;
			}

			if(code == 184) {
				code = 1105;
			}

			if(code != 0) {
				buffer.append((char)code);
			} else if(code == 0) {
				break;
			}
		}

		return buffer.toString();
	}

	/**
	 * Null becomes "". Codes U+0430 to U+044F drop by 32 to U+0410 to U+042F, U+0451 becomes
	 * U+0401, and toUpperCase handles the rest.
	 */
	public static String toUpperRussian(String text) {
		if(text == null) {
			text = "";
		}

		if(text == "") {
			text = "";
		}

		StringBuffer buffer = new StringBuffer();
		int length = text.length();

		for(int i = 0; i < length; ++i) {
			char ch;
			if((ch = text.charAt(i)) >= '\u0430'
					& ch <= '\u044f') {
				ch = (char)(ch - 32);
			} else if(ch == '\u0451') {
				ch = 1025;
			}

			buffer.append(ch);
		}

		return buffer.toString().toUpperCase();
	}

	public static String yesNo(boolean value) {
		String text = "No";
		if(value) {
			text = "Yes";
		}

		return text;
	}

	/**
	 * Elements must be Strings; writeChars emits each char high byte first, so one line "ab" gives
	 * 0, 97, 0, 98, 0, 13. A null Vector gives null.
	 */
	public static byte[] encodeLines(Vector lines) {
		StringBuffer buffer = new StringBuffer();
		if(lines != null) {
			int count = lines.size();

			int i;
			String line;
			for(i = 0; i < count; ++i) {
				line = (String)lines.elementAt(i);
				buffer.append(line);
				buffer.append('\r');
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			try {
				out.writeChars(buffer.toString());
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return bytes.toByteArray();
		} else {
			return null;
		}
	}

	public static byte[] stringToUtf16(String text) {
		byte[] bytes = null;
		if( text != null) {
			int length = text.length();
			// Two bytes per char, high first: "AB" gives 0, 65, 0, 66; every pair is filled by the
			// time charAt fails.
			bytes = new byte[length * 2];

			try {
				int pos = 0;

				// unrolled by five; ends when charAt runs past the end
				for(int i = 0; i >= 0; ++i) {
					char ch;
					bytes[pos] = (byte)(255 & (ch = text.charAt(i)) >> 8);
					bytes[pos + 1] = (byte)(255 & ch);
					pos += 2;
					++i;
					bytes[pos] = (byte)(255 & (ch = text.charAt(i)) >> 8);
					bytes[pos + 1] = (byte)(255 & ch);
					pos += 2;
					++i;
					bytes[pos] = (byte)(255 & (ch = text.charAt(i)) >> 8);
					bytes[pos + 1] = (byte)(255 & ch);
					pos += 2;
					++i;
					bytes[pos] = (byte)(255 & (ch = text.charAt(i)) >> 8);
					bytes[pos + 1] = (byte)(255 & ch);
					pos += 2;
					++i;
					bytes[pos] = (byte)(255 & (ch = text.charAt(i)) >> 8);
					bytes[pos + 1] = (byte)(255 & ch);
					pos += 2;
				}
			} catch (Exception e) {
				;
			}
		}

		return bytes;
	}

	public static String utf16ToString(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		int code = 0;
		if(bytes != null) {
			try {
				int i;
				for(i = 0; i < bytes.length; ++i) {
					// The low byte is masked to stop sign extension, and the high byte's extra
					// sign bits fall away in the char cast. An odd trailing byte fails on bytes[i
					// + 1] and is dropped by the catch.
					code = bytes[i] << 8 | bytes[i + 1] & 255;
					++i;
					buffer.append((char)code);
				}
			} catch (Exception e) {
				;
			}
		}

		return buffer.toString();
	}

	// Splits big-endian UTF-16 bytes into lines ended by '\r'.
	public static Enumeration linesFromBytes(byte[] bytes) {
		Vector lines = new Vector();
		StringBuffer buffer = new StringBuffer();
		if(bytes != null) {
			int code = 0;
			int length = bytes.length;

			// Stopping at length - 1 skips an odd trailing byte, and text after the last '\r' is
			// not returned.
			for(int i = 0; i < length - 1; ++i) {
				code = bytes[i] << 8 | bytes[i + 1] & 255;
				++i;
				char ch;
				if((ch = (char)code) == '\r') {
					lines.addElement(buffer.toString());
					buffer.delete(0, buffer.length());
				} else {
					buffer.append(ch);
				}
			}
		}

		return lines.elements();
	}

	// Maps some key codes to digit key codes; others are returned unchanged.
	public static int keyToDigit(int keyCode) {
		int digit = keyCode;
		// 32 becomes KEY_NUM0, -26 and -24 become KEY_NUM5, -13 and -14 (the default leftKey and
		// rightKey) become KEY_NUM4 and KEY_NUM6, and each listed pair maps to 1, 3, 7 or 9.
		if(keyCode == 32) {
			digit = Canvas.KEY_NUM0;
		} else if(keyCode != -26 & keyCode != -24) {
			if(keyCode == -13) {
				digit = Canvas.KEY_NUM4;
			} else if(keyCode == -14) {
				digit = Canvas.KEY_NUM6;
			} else if(keyCode == 1091 | keyCode == 1082) {
				digit = Canvas.KEY_NUM1;
			} else if(keyCode == 1075 | keyCode == 1096) {
				digit = Canvas.KEY_NUM3;
			} else if(keyCode == 1095 | keyCode == 1089) {
				digit = Canvas.KEY_NUM7;
			} else if(keyCode == 1090 | keyCode == 1100) {
				digit = Canvas.KEY_NUM9;
			}
		} else {
			digit = Canvas.KEY_NUM5;
		}

		return digit;
	}

	/**
	 * Names over 4 chars get their last three chars lowercased and printed to
	 * CommandInterceptor.out: "SONG.MP3" gives "SONG.mp3". Shorter names and null come back
	 * unchanged.
	 */
	public static String lowercaseSuffix(String name) {
		String result = null;
		if(name != null) {
			int length;
			if((length = name.length()) > 4) {
				result = name.substring(0, length - 3)
						+ name.substring( length - 3).toLowerCase();
				CommandInterceptor.out.println(result);
			} else {
				result = name;
			}
		}

		return result;
	}

	/**
	 * Dropping roots makes the next isListed list them again.
	 */
	public static void cleanup() {
		roots = null;
		leftSoftKey = -6;
		rightSoftKey = -7;
		leftKey = -13;
		rightKey = -14;
		clearKey = -11;
		upAltKey = -36;
		downAltKey = -37;
		selectKey = -39;
	}
}
