/*
 * A TextView that chooses its typeface by name and turns on link handling when it is given text
 * with spans. Each constructor runs applyStyle, which has Barber fill typefaceStyle and
 * textStyleAttr from XML, promotes a bold textStyle to "bold", and then asks FlipboardManager for
 * that typeface. Paint settings are applied afterwards, except in the editor preview.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FLTextUtil;

import io.sweers.barber.Barber;

public class FLTextView extends TextView implements FLTextIntf {
	// Defaults used when Barber sets no values.
	String typefaceStyle = "normal";
	String textStyleAttr = null;

	public FLTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyStyle(attrs);
		if (!isInEditMode()) {
			AndroidUtil.applyPaintSettings(getPaint());
		}
	}

	public FLTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyStyle(attrs);
		if (!isInEditMode()) {
			AndroidUtil.applyPaintSettings(getPaint());
		}
	}

	public FLTextView(Context context) {
		// Passes null attributes, so applyStyle runs with no XML to read.
		this(context, (AttributeSet) null);
	}

	private void applyStyle(AttributeSet attrs) {
		Barber.style(this, attrs, flipboard.app.R.styleable.FLTextView);

		// try textStyle attribute in the xml and convert to FL style name
		if (textStyleAttr != null && (textStyleAttr.equals("0x1") || textStyleAttr.equals("0x3"))) {
			typefaceStyle = "bold";
		}

		if (!isInEditMode()) {
			setTypeface(FlipboardManager.INSTANCE.getTypefaceByName(typefaceStyle));
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (text instanceof Spanned) {
			Spanned spanned = (Spanned) text;
			// A span of any type triggers link handling, not just link spans. This runs before
			// super.setText, and nothing here turns link handling off for later plain text.
			if (spanned.getSpans(0, text.length(), Object.class).length > 0) {
				FLTextUtil.enableLinkHandling(this);
			}
		}
		super.setText(text, type);
	}

	/**
	 * Recolors only FLLinkSpan spans: white when isTocTransparent is true, text_primary otherwise.
	 * When there are no such spans, it returns early without a redraw. Otherwise postInvalidate
	 * schedules one.
	 */
	public final void updateLinkColors(boolean isTocTransparent) {
		int linkTextColor = ContextCompat.getColor(getContext(),
				isTocTransparent ? R.color.white : R.color.text_primary);
		CharSequence text = getText();
		if (text instanceof Spanned) {
			Spanned spannedText = (Spanned) text;
			FLTextUtil.FLLinkSpan[] spans =
					spannedText.getSpans(0, spannedText.length(), FLTextUtil.FLLinkSpan.class);
			if (spans.length == 0) {
				return;
			}
    		for (FLTextUtil.FLLinkSpan span : spans) {
				span.setLinkColor(linkTextColor);
    		}
			postInvalidate();
		}
	}


	/** Interface implementations for FLTextIntf **/
	@Override
	public final void setTextSize2(int unit, int size) {
		// Passes the unit and size straight to TextView.setTextSize.
		super.setTextSize(unit, size);
	}
}
