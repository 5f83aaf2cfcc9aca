/*
 * Immutable album description: a thumbnail address, a stream address, an id and a title, all set
 * in the constructor.
 */
package model;

/** A mindfulness album: its thumbnail, its stream, its id and title. */
public class MindfulnessItem {
    private final String thumbnailUrl;
    /**
     * The stream address, stored separately from the thumbnail address.
     */
    private final String url;
    private final String id;
    private final String title;

    public MindfulnessItem(String thumbnailUrl, String url, String id, String title) {
        this.thumbnailUrl = thumbnailUrl;
        this.url = url;
        this.id = id;
        this.title = title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
