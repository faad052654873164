package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The images the server sends. They come as PNG, so decode() only hands on the bytes from the
 * offset on, unchanged.
 */
public final class ImageDecoder {

    // [raceGender][frame]
    public static Image[][] frames = new Image[6][12];

    public static byte[] decode(final byte[] data, final short offset) {
        byte[] image = new byte[data.length - offset];
        System.arraycopy(data, offset, image, 0, image.length);
        return image;
    }
}
