package unnamed;

/** The map's size in tiles. */
public final class GameMap {

    public short width;
    public short height;

    public GameMap(final int width, final int height) {
        this.width = (short) width;
        this.height = (short) height;
    }
}
