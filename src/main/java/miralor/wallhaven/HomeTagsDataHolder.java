package miralor.wallhaven;

/**
 * One popular tag from the home page: the id that the tag search uses and the name shown.
 */
public class HomeTagsDataHolder {

    private String tagId;
    private String tagName;

    public HomeTagsDataHolder(String tagId, String tagName) {
        this.tagId = tagId;
        this.tagName = tagName;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }
}
