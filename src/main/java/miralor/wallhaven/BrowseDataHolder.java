/*
 * One wallpaper entry parsed from a search response, carrying the values the grid and the details
 * view show; being Serializable, it can be stored in a Bundle or Intent extra.
 */
package miralor.wallhaven;

import java.io.Serializable;
import java.util.ArrayList;

public class BrowseDataHolder implements Serializable {

    public String thumb;
    public String path;
    public String resolution;
    public String purity;
    public String ratio;
    public int file_size;
    public ArrayList<String> colors;
    public String file_type;
    public String id;


    /**
     * The first parameter becomes thumb; resolution arrives preformatted as "W x H" and file_type
     * as only the MIME subtype, e.g. "png".
     */
    public BrowseDataHolder(String img, String path, String resolution, String purity, String ratio, int file_size, ArrayList<String> colors, String file_type, String id){

        this.thumb = img;
        this.path =path;
        this.resolution = resolution;
        this.purity = purity;
        this.ratio = ratio;
        this.file_size = file_size;
        this.colors = colors;
        this.file_type = file_type;
        this.id = id;
    }

}
