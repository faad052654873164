package unnamed;

/** One row of a chat log. */
public final class ChatLine {

    public Message message;
    public short channel;
    public char[] chars;
}
