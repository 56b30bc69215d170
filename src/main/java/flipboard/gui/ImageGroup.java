/*
 * Holds a list of images and the layout that places them. Each ImageGroupLayout constant carries
 * one fractional rectangle per image position, and these are built into ImageLayout objects once,
 * when the enum loads. getImageLayout reads the rectangle for a position from the current layout,
 * and layoutFor picks a layout from an image count and an orientation.
 */
package flipboard.gui;

import flipboard.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImageGroup {

    final List<Image> images = new ArrayList<Image>();

    ImageGroupLayout layout = ImageGroupLayout.SINGLE;

    public final int size() {
        return images.size();
    }

    public final ImageLayout getImageLayout(int position) {
        // Indexes straight into the layout's array, so position must be below its count; a larger
        // position throws ArrayIndexOutOfBoundsException.
        return layout.layouts[position];
    }

    /**
     * Layout of images within a group.
     *
     * Each constant represents a layout for a specified number of images. Rows
     * are identified by the position of the image they represent.
     */
    enum ImageGroupLayout {

        /**
         * Each row reads left, top, width, height as fractions from 0 to 1, in the order the
         * constructor passes them to ImageLayout.
         */
        SINGLE(new float[][] {
                {0f, 0f, 1f, 1f}
        }),
        DOUBLE_PORT(/* | */new float[][] {
                {0f, 0f, .5f, 1f},
                {.5f, 0f, .5f, 1f}
        }),
        DOUBLE_LAND(/* __ */new float[][] {
                {0f, 0f, 1f, .5f},
                {0f, .5f, 1f, .5f}
        }),
        /**
         * For example, image 0 takes the left half at full height, and images 1 and 2 stack in the
         * right half, each half as tall.
         */
        TRIPLE_ONE_PORT_TWO_LAND(/* |= */new float[][] {
                {0f, 0f, .5f, 1f},
                {.5f, 0f, .5f, .5f},
                {.5f, .5f, .5f, .5f},
        }),
        TRIPLE_ONE_LAND_TWO_PORT(/* =| */new float[][] {
                {0f, 0f, 1f, .5f},
                {0f, .5f, .5f, .5f},
                {.5f, .5f, .5f, .5f}
        }),
        QUAD(/* ++ */new float[][] {
                {0f, 0f, .5f, .5f},
                {.5f, 0f, .5f, .5f},
                {0f, .5f, .5f, .5f},
                {.5f, .5f, .5f, .5f}
        });

        final int count;
        final ImageLayout[] layouts;

        ImageGroupLayout(float[]... layouts) {
            count = layouts.length;
            this.layouts = new ImageLayout[count];
            for (int i = 0; i < count; i++) {
                float[] layout = layouts[i];
                this.layouts[i] = new ImageLayout(layout[0], layout[1], layout[2], layout[3]);
            }
        }
    }

    public static class ImageLayout {
        final float left;
        final float top;
        final float width;
        final float height;

        ImageLayout(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Counts 1 to 3 map directly, and any other count, including 0, negative values and 5 or more,
     * gets QUAD; landscape only matters for 2 and 3.
     */
    static ImageGroupLayout layoutFor(int imageCount, boolean landscape) {
        ImageGroupLayout layout;
        switch (imageCount) {
            case 1:
                layout = ImageGroupLayout.SINGLE;
                break;
            case 2:
                layout = landscape ? ImageGroupLayout.DOUBLE_LAND : ImageGroupLayout.DOUBLE_PORT;
                break;
            case 3:
                layout = landscape ? ImageGroupLayout.TRIPLE_ONE_LAND_TWO_PORT : ImageGroupLayout.TRIPLE_ONE_PORT_TWO_LAND;
                break;
            default:
                layout = ImageGroupLayout.QUAD;
                break;
        }
        return layout;
    }
}
