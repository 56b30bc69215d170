package flipboard.app.flipping;

/**
 * One of the two pages of a single tile flip (see {@link FlipTransitionViews#updateTileWithFlip}): the old tile turns
 * over to uncover the new tile. The old tile's {@link #antiBuddy} is the new tile and the new tile's
 * {@link #antiBuddyOwner} is the old one; they stand to each other as previous and next page.
 */
public class TileFlip extends SinglePage {
    /** How long a tile flip takes, in ms */
    private static final int DURATION = 600;

    /** The container whose page shows the tile; the flip stops once it is no longer active */
    final FlippingContainer owner;
    /** The new tile, for the old tile */
    TileFlip antiBuddy;
    /** The old tile, for the new tile */
    TileFlip antiBuddyOwner;
    /** The old tile waits (does not start turning) until its live view has redrawn with the new content */
    volatile boolean antiBuddyWaiting;
    /** Keep turning after the animation time ran out, until {@link #stopped} */
    boolean keepAnimating;
    boolean stopped;

    public TileFlip(FlipTransitionBase transition, OpenGLTransitionRenderer renderer, FlippingContainer owner) {
        super(transition, renderer);
        this.owner = owner;
        animationDuration = DURATION;
        animationStartTime = System.currentTimeMillis();
        animating = true;
    }

    @Override
    public void setAngle(float newAngle) {
        if (antiBuddyWaiting) {
            // Hold the start of the animation until the live view is ready
            animationStartTime = System.currentTimeMillis();
            newAngle = (float) Math.PI;
        }
        super.setAngle(newAngle);
    }

    @Override
    public SinglePage getNextPage() {
        return antiBuddy;
    }

    @Override
    public SinglePage getPreviousPage() {
        return antiBuddyOwner;
    }
}
