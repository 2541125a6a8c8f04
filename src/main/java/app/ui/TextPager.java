/*
 * Word-wraps label and value pairs into a vector of display lines and paints a scrollable window
 * of them. addEntry stores label lines with a leading '<' marker, which paint strips before
 * drawing them in bold, and stores value lines as plain text. setSize recomputes how many rows fit
 * and resets scrolling, scrollUp and scrollDown move scrollOffset by one line, and paint draws
 * starting from that offset.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {

private Font boldFont;
private Font plainFont;
private int lineHeight;
private short[] textColor;
private short width;
private short height;
private Vector lines;
private int pageLines;

public int scrollOffset;

public TextPager(int width, int height) {
boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

lineHeight = boldFont.getHeight() + 2;
textColor = new short[3];


setSize(width, height);
scrollOffset = 0;
pageLines = 0;
lines = new Vector();
}
// WORD WRAP
private static String[] wrapText(String text, Font font, int maxWidth) {
// Splits at spaces, line feeds and carriage returns, adding words while the line plus a joining
// space fits maxWidth; a word wider than maxWidth is cut a character at a time. Returns null when
// no line results, as for an empty string.
if (text == null) return null;

int textLen = text.length();
if (textLen < 0) return null;
Vector lines = new Vector();
int startIndex = 0;
int currentLineWidth = 0;
String currentLine = "";

for (int i = 0; i < textLen; i++) {
boolean isCarriageReturn = (text.charAt(i) == '\r');
char currentChar = isCarriageReturn ? '\n' : text.charAt(i);
boolean isSpace = (currentChar == ' ');
boolean isNewLine = (currentChar == '\n');
boolean isLastChar = (i == textLen - 1);

if (isSpace | isNewLine | isLastChar) {
String word = (isLastChar & !isNewLine)
? text.substring(startIndex, textLen)
: text.substring(startIndex, i);
startIndex = i + 1;

// An empty word comes from consecutive separators: a space is kept in the line, while a line break
// flushes the current line even when empty, giving a blank row.
if (word.length() <= 0) {
if (!isNewLine) {
currentLine = new StringBuffer().append(currentLine).append(currentChar).toString();
} else {
lines.addElement(currentLine);
currentLine = "";
}
} else {
currentLineWidth = font.stringWidth(
new StringBuffer()
.append(currentLine)
.append(" ")
.append(word)
.toString());

if (currentLineWidth <= maxWidth) {
currentLine = (currentLine.length() > 0)
? new StringBuffer().append(currentLine).append(" ").append(word).toString()
: new StringBuffer().append(currentLine).append(word).toString();
} else {
if (currentLine.length() > 0) {
lines.addElement(currentLine);
}
currentLine = "";

currentLineWidth = font.stringWidth(word);
if (currentLineWidth > maxWidth) {
int lastIndex = 0;
int len = word.length();
int j = 0;

// j grows until the piece overflows. The piece without its last character is then emitted, and j
// steps back so that character starts the next piece. The tail left in currentLine continues the
// line.
while (j < len) {
j++;
currentLine = word.substring(lastIndex, j);
currentLineWidth = font.stringWidth(currentLine);
if (currentLineWidth > maxWidth) {
lines.addElement(word.substring(lastIndex, j - 1));
lastIndex = j - 1;
currentLine = "";
j--;
}
}
} else {
currentLine = word;
}
}
}

if (isLastChar || isNewLine) {
if (currentLine.length() > 0) {
lines.addElement(currentLine);
}
currentLine = "";
}
}

// A carriage return followed by a line feed counts as a single break.
if (isCarriageReturn && i + 1 < textLen && text.charAt(i + 1) == '\n') {
startIndex++;
i++;
}
}

String[] result = null;
int textLinesCount = lines.size();
if (textLinesCount > 0) {
result = new String[textLinesCount];
for (int i = 0; i < textLinesCount; i++) {
result[i] = (String) lines.elementAt(i);
}
}

return result;
}
public final void addEntry(String entryName, String value) {
String[] wrapped;
// The wrap width is three pixels short of the pager width, to match the x + 3 indent used by
// paint. A null label still adds a bare marker line and a null value an empty line, so each entry
// takes at least two lines.
if ((wrapped = TextPager.wrapText(entryName, boldFont, this.width - 3)) != null) {
int count = wrapped.length;
int index = 0;
while (index < count) {
String tmp = new StringBuffer().append("<").append(wrapped[index]).toString();
lines.addElement(tmp);
++index;
}
} else {
lines.addElement("<");
}
if ((wrapped = TextPager.wrapText(value, plainFont, this.width - 3)) != null) {
int count = wrapped.length;
int index = 0;
while (index < count) {
lines.addElement(wrapped[index]);
++index;
}
} else {
lines.addElement("");
}
}
private void updateLayout() {
scrollOffset = 0;
pageLines = 0;
lineHeight = boldFont.getHeight();
lineHeight = lineHeight + 2;
int y;
// Counts the whole rows that fit; for example, height 100 with lineHeight 14 gives 7.
for (y = lineHeight; y <= height; y += lineHeight) {
++pageLines;
}
}
public final void setSize(int w, int h) {
width = (short) w;
height = (short) h;
updateLayout();
}
public final void setTextColor(int r, int g, int b) {
textColor[0] = ColorUtil.clampColor((short) r);
textColor[1] = ColorUtil.clampColor((short) g);
textColor[2] = ColorUtil.clampColor((short) b);
}
public final void clear() {
scrollOffset = 0;
lines.removeAllElements();
}
public final int getPageCount() {
// Counts scroll positions: 10 lines with 7 per page give 4 (offsets 0 to 3), and the result is
// never below 1.
int hiddenLines = lines.size();
hiddenLines -= pageLines;
int pages = hiddenLines + 1;
if (pages < 1) {
pages = 1;
}
return pages;
}
public final int getLineCount() {
return lines.size();
}
public final void scrollDown() {
scrollOffset = scrollOffset + 1;
if (scrollOffset > lines.size() - pageLines) {
scrollOffset = lines.size() - pageLines;
}
if (scrollOffset < 0) {
scrollOffset = 0;
}
}
public final void scrollUp() {
scrollOffset = scrollOffset - 1;
if (scrollOffset < 0) {
scrollOffset = 0;
}
}
public final void paint(Graphics graphics, int x, int y) {
int size = lines.size();
graphics.setClip(x, y, width, height);
graphics.setColor(textColor[0], textColor[1], textColor[2]);
int row = 0;
// One row past pageLines is drawn, so a partly visible last row shows through the clip.
while (row < pageLines + 1 && row + scrollOffset <= size - 1) {
String line = (String) lines.elementAt(row + scrollOffset);
if (line.startsWith("<")) {
graphics.setFont(boldFont);
graphics.drawString(line.substring(1, line.length()), x + 3, y + (lineHeight * row), 0);
} else {
graphics.setFont(plainFont);
graphics.drawString(line, x + 3, y + (lineHeight * row), 0);
}
++row;
}
// The clip is reset to the full screen afterwards, with width and height swapped when the display
// is rotated.
if (!AppController.rotated) {
graphics.setClip(x, y, AppController.screenWidth, AppController.screenHeight);
return;
}
graphics.setClip(x, y, AppController.screenHeight, AppController.screenWidth);
}
public final int[] getPreferredSize() {
int[] size = new int[2];
size[0] = 0;
size[1] = 0;
int count = lines.size();
// More than two lines take the full width. Otherwise the width is that of the wider of the first
// two lines, the first without its marker, both measured in the plain font. The height is
// lineHeight per line, capped at the pager height.
if (count > 2) {
size[0] = width;
} else {
String first = null;
String second = null;
int firstWidth = 0;
int secondWidth = 0;
if (count > 0) {
first = (String) lines.elementAt(0);
}
if (count > 1) {
second = (String) lines.elementAt(1);
}
if (first != null) {
firstWidth = plainFont.stringWidth(first.substring(1));
}
if (second != null) {
secondWidth = plainFont.stringWidth(second);
}
if (firstWidth < secondWidth) {
firstWidth = secondWidth;
}
size[0] = firstWidth;
}
size[1] = lineHeight * count;
if (size[1] > height) {
size[1] = height;
}
return size;
}
}
