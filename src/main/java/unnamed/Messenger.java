package unnamed;

/** Shows a posted line at the top of the screen for a number of frames. */
public final class Messenger {

    public byte frames;
    public Message message;
    public int time;

    public Messenger(final byte frames) {
        this.frames = frames;
    }

    /** Shows msg's display text, at once when now is true, else only when no line is showing. */
    public final void post(final Message msg, final boolean now) {
        if (now || time <= 0) {
            message = msg;
            time = frames;
        }
    }
}
