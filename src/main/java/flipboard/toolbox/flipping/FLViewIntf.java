package flipboard.toolbox.flipping;

/**
 * An interface that exposes the underlying functionality of the specific
 * FlipLayouts.
 */
public interface FLViewIntf {

    /**
     * Setting flipping given boolean
     *
     * @param isFlipping the flipping state to apply
     */
    void setFlipping(boolean isFlipping);
}
