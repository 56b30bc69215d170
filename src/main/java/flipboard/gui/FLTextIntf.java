/*
 * Text operations shared by FLTextView and FLSearchEditText, so callers can drive either view
 * through one type.
 */
package flipboard.gui;

public interface FLTextIntf {
	void setText(CharSequence text);
	void setTextColor(int color);
	float getTextSize();
	void setVisibility(int visibility);
	void setTextSize2(int unit, int size);
	CharSequence getText();
	void setShadowLayer(float radius, float dx, float dy, int color);
}
