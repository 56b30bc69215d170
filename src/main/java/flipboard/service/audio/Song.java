package flipboard.service.audio;

/**
 * A track the media player plays: where to stream it from and what to show about it.
 */
public class Song {
    public String title;
    public String artist;
    public String url;
    public String description;
    public String imageUrl;

    public Song(String title, String artist, String url) {
        this.title = title;
        this.artist = artist;
        this.url = url;
    }

    @Override
    public String toString() {
        return "Song{" + title + " by " + artist + ": " + url + "}";
    }
}
