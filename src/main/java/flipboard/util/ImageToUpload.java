package flipboard.util;

/**
 * A local image waiting to be uploaded to the path (URL) that the server reserved for it.
 */
public class ImageToUpload {
    /** The reserved path (URL) the image will live at. */
    public final String path;
    /** The local file name (path) of the image. */
    public final String name;

    public ImageToUpload(String path, String name) {
        this.path = path;
        this.name = name;
    }
}
