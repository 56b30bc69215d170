/*
 * Plain holder of a section's remote id, title and image URL.
 */
package flipboard.model;

public class DefaultSectionInfo {
    public String remoteid;
    public String title;
    public String imageURL;
}
