/*
 * Holds one picture's link and thumbnail URL. The portrait adapter shows the thumbnail and takes
 * the viewer id from the link.
 */
package miralor.wallhaven;

public class HomePicturesDataHolder {

    private String link;
    private String thumb;

    public HomePicturesDataHolder(String link, String thumb) {
        this.link = link;
        this.thumb = thumb;
    }

    public String getLink() {
        return link;
    }

    public String getThumb() {
        return thumb;
    }
}
