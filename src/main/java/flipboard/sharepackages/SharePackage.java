/*
 * Mutable holder passed along the share pipeline, with each stage filling in further URLs, text or
 * an image URI.
 */
package flipboard.sharepackages;

import android.net.Uri;

import flipboard.json.JsonSerializable;

public final class SharePackage extends JsonSerializable {
    public String id;
    public String sourceURL;
    public String shortURL;
    public transient String sectionUrl;
    public transient String text;
    public transient Uri imageUri;
}
