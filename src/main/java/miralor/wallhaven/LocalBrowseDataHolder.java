/*
 * Plain record of one local image: file name, pixel width and height, and size in bytes.
 */
package miralor.wallhaven;

public class LocalBrowseDataHolder {
    public int width;
    public int height;
    public String file_name;
    public long file_size;

    public LocalBrowseDataHolder(String name, int w, int h, long l) {
        file_name = name;
        width = w;
        height = h;
        file_size = l;
    }
}
