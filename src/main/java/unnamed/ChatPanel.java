package unnamed;

import java.util.Vector;

/**
 * The chat panel, and its log. On the panel, count is the tab (0: the notices) and log holds its
 * lines; on the log, lines are the rows, newest first, and count the lines scrolled past.
 */
public final class ChatPanel {

    public static byte visibleLines = 16;

    public int count;
    public ChatPanel log;
    public Vector lines;
    public int charTotal;
    public int bufferChars;

    public final ChatLine create(final String text, final Message message) {
        ChatLine line = new ChatLine();
        line.message = message;
        line.chars = text.toCharArray();
        bufferChars += line.chars.length;
        return line;
    }

    /** Scrolls back to at most n lines past. */
    public final void trim(final byte n) {
        count = n;
        charTotal = 0;
        for (byte i = 0; i < n; i++)
            charTotal += ((ChatLine) lines.elementAt(i)).chars.length;
    }
}
