/*
 * Read-only record of one collection as parsed from the collections JSON: its id, label, view
 * count, public flag (1 public, 0 private, as the adapter shows it) and image count.
 */
package miralor.wallhaven;

public class CollectionsDataHolder {

    private String id;
    private String label;
    private int views;
    private int isPublic;
    private int count;

    public CollectionsDataHolder(String id, String label, int views, int isPublic, int count) {
        this.id = id;
        this.label = label;
        this.views = views;
        this.isPublic = isPublic;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getViews() {
        return views;
    }

    public int getIsPublic() {
        return isPublic;
    }

    public int getCount() {
        return count;
    }
}
