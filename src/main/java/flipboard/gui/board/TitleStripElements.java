/*
 * Supplies, per position, the title, width mode, disabled state and scroll offset for the strip.
 */
package flipboard.gui.board;

public interface TitleStripElements {
	int getCount();
	boolean isFullWidth(int position);
	boolean isDisabled(int position);
	CharSequence getTitle(int position);
	int getTitleOffset(int position);
}
