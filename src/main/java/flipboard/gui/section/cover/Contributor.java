/*
 * Value object pairing a contributor's name with an optional image, compared by value so that
 * SectionCover's distinctUntilChanged can skip contributor lists equal to the last one shown.
 */
package flipboard.gui.section.cover;

import flipboard.model.Image;

import java.util.Arrays;

public class Contributor {
    public String name;
    public Image image;

    public Contributor(String name, Image image) {
        this.name = name;
        this.image = image;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Contributor that = (Contributor) o;

        // A null field is equal only to a null field, so two contributors with no name and no
        // image compare equal.
        return (name == null ? that.name == null : name.equals(that.name)) &&
                (image == null ? that.image == null : image.equals(that.image));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{name, image});
    }
}
