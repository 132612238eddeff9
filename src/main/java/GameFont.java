import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text of all screens and menus: white, in the phone's own font.
 */
public final class GameFont
{
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    public int getHeight()
    {
        return font.getHeight();
    }

    /**
     * Breaks the text at spaces into lines no wider than width; a word wider than that stands on
     * a line of its own.
     */
    public String[] wrapText(String text, int width)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // A line breaks only when it already holds a word, so a word wider than width is kept
            // whole rather than split or dropped.
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            // Steps over the space. Two spaces in a row give an empty word, which keeps a double
            // space in the line.
            start = end + 1;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
