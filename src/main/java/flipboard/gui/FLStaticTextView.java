/*
 * Breaks its text into lines itself and draws the result as a list of positioned Segments. The
 * text is normalized into a char buffer and wrapped by its own rules: soft hyphens, CJK break
 * rules, an optional rectangle cut out of a right-hand corner, justification, and line limits with
 * an ellipsis. Changes to the text, block or line limit clear segments; onMeasure then calls
 * formatText for the measure size and derives the view size from widestLine and lineCount. onDraw
 * calls formatText again for the real size, which returns at once when that size matches the
 * cached one, and then draws every segment. The per-character width array is static, so all
 * instances share it while formatting.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A text view that lays out its text itself and draws it as a list of segments.
 */
public class FLStaticTextView extends View implements FLTextIntf, FLViewIntf {
	private static final Log textLog = Log.getLog("text");
	private CharSequence text;
	/**
	 * Normalized copy of text that segment indices point into; it is reused across formats and
	 * only grown, so chars past the current length are stale.
	 */
	char[] textChars;
	private float lineSpacingMultiplier = 1;
	final Paint paint;
	private int maxLines;
	private int minLines;
	private int fixedLineCount;
	/**
	 * Font height times lineSpacingMultiplier; set by formatText, so it is 0 until the first
	 * format.
	 */
	private float scaledLineHeight;
	private float fontHeight;  // only used when lineSpacingMultiplier != 1
	private float leading;
	private int lineCount;
	private int textSize;
	/**
	 * Laid-out pieces of the current text; null means the next formatText must rebuild them
	 * whatever the size.
	 */
	private List<Segment> segments;
	/**
	 * Widest laid-out line in pixels, padding excluded; measureDimensions adds the padding to it
	 * for the wrap-content width.
	 */
	private float widestLine;
	private boolean justified;
	private boolean needsFormat;
	/**
	 * Together with measuredWidth, the outer size (padding included) the current segments were
	 * built for; formatText reuses segments only when both match.
	 */
	private int measuredHeight;
	private int measuredWidth;
	private float spaceWidth, hyphenWidth, ellipsisWidth;
	boolean rtl;
	/**
	 * Corner of the region cut out by setBlock; lines overlapping it are limited to blockX minus
	 * the left padding.
	 */
	private int blockX, blockY;
	private BlockType blockType;
	/**
	 * Per-char advance widths filled by formatText; static, so shared by every instance, and its
	 * 8192 entries cap how many chars one format can lay out.
	 */
	private static final float[] textWidths = new float[8192];
	private int textColor;
	static final Log measureLog = Log.getLog("measure");
	/**
	 * Accumulated only while measureLog is enabled.
	 */
	private long measureTimeNanos;
	private int measureCount;

	/**
	 * Create custom text view.
	 * <p>
	 * This is a constructor to be called from Java code only. The normal
	 *        constructor taking Context and AttributeSet is  used when building from XML.
	 * 
	 * @param c
	 *            the current activity context
	 */
	public FLStaticTextView(Context c) {
		this(c, null);
	}

	public FLStaticTextView(Context c, AttributeSet attrs) {
		this(c, attrs, R.style.FLStaticTextView);
	}

	public FLStaticTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final Resources.Theme res = context.getTheme();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		text = "";
		AndroidUtil.configurePaint(paint);

		// Set from style attributes.
		int textSize = 14;
		int textStyle = defStyle != 0 ? R.style.FLStaticTextView : defStyle;
		int textStyle2 = defStyle == 0 ? R.style.FLStaticTextView : defStyle;
		int shadowColor = 0;
		float shadowDx=0, shadowDy=0, shadowRadius=2;
		int minLines=0, maxLines=0, fixedLineCount=0;
		int textColor = Color.BLACK;
        String textStyleStr = null;
		TypedArray a = res.obtainStyledAttributes(attrs, flipboard.app.R.styleable.FLStaticTextView, textStyle, textStyle2);
		// Only attributes present in the XML or styles are visited; each case number is an index
		// into the FLStaticTextView styleable array.
		for (int i=0, n=a.getIndexCount(); i<n; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
			case 0: // text size
				textSize = a.getDimensionPixelSize(attr, textSize); break;
			case 1: // text color
				textColor = a.getInt(attr, 0); break;
			case 9: // text
				// Text from XML also becomes the content description, as in setTextWithLanguage.
				text = a.getText(attr); setContentDescription(text); break;
			case 10: // max lines
				maxLines = a.getInt(attr, 0); break;
			case 11: // fixed line count
				fixedLineCount = a.getInt(attr, 0); break;
			case 12: // min lines
				minLines = a.getInt(attr, 0); break;
			case 13: // shadow color
				shadowColor = a.getInt(attr, 0); break;
			case 14: // shadow dx
				shadowDx = a.getFloat(attr, 0); break;
			case 15: // shadow dy
				shadowDy = a.getFloat(attr, 0); break;
			case 16: // shadow radius
				shadowRadius = a.getFloat(attr, 0); break;
			case 17: // line spacing multiplier
				lineSpacingMultiplier = a.getFloat(attr, 1); break;
			case 18: // 0 = left-to-right, 1 = right-to-left, 2 = device default
				// Value 2 follows FlipboardUtil.isRtl(); any other value leaves the alignment
				// unchanged.
				switch (a.getInt(18, 0)) {
				case 0: setRtlAlignment(false); break;
				case 1: setRtlAlignment(true); break;
				case 2: setRtlAlignment(FlipboardUtil.isRtl()); break;
				}
				break;
			case 19: // text alignment
				String alignment = a.getString(19);
				// Only the value "full" turns on justification; any other value leaves it as it
				// was.
				if ("full".equals(alignment)) {
					justified = true;
				}
				break;
            case 21: // text style
                textStyleStr = a.getString(21);
                break;
            default:
				break;
			}
		}
		a.recycle();
		isInEditMode();

		if (textStyleStr == null) {
			// no text style attribute was set, so fall back to android:textStyle
			textStyleStr = "normal";
			if (attrs != null) {
				String textStyleFromStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textStyle");
				// The flag values "0x1" and "0x3" (bold, and bold plus italic) map to "bold";
				// italic alone or any other value stays "normal".
				if(textStyleFromStyle != null && (textStyleFromStyle.equals("0x1") || textStyleFromStyle.equals("0x3"))) {
					textStyleStr = "bold";
				}
			}
		}
		this.fixedLineCount = fixedLineCount;
		this.maxLines = maxLines;
		this.minLines = minLines;
		this.textSize = textSize;
		// The typeface lookup is skipped in the layout editor preview, where the paint keeps its
		// default typeface.
		if (!isInEditMode()) {
			paint.setTypeface(FlipboardManager.getTypeface(textStyleStr));
		}
		paint.setTextSize(textSize);
		setTextColor(textColor);
		// A shadow color of 0 means no shadow layer is set, whatever the offsets and radius.
		if (shadowColor != 0) {
			paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
		}
	}

	public void setText(int resId) {
		setText(getContext().getString(resId));
	}
	
	@Override
	public void setText(CharSequence cs) {
		setTextWithLanguage(cs, null);
	}
	
	/**
	 * A null text is stored as "". A locale starting with "ar" forces RTL drawing and turns
	 * justification off; both stay in effect for later texts until setRtlAlignment is called, and
	 * justification stays off even then.
	 */
	public final void setTextWithLanguage(CharSequence cs, String locale) {
		isInEditMode();

		if (cs == null) {
			cs = "";
		}
		// Text equal to the current one does nothing, so no relayout happens and the locale is
		// ignored.
		if (!cs.equals(text)) {
			setContentDescription(cs);
			text = cs;
			// Clearing segments and setting needsFormat makes both measureDimensions and
			// formatText redo the layout at the next pass.
			segments = null;
			needsFormat = true;
			invalidate();
			requestLayout();

			if (locale != null) {
				if (locale.startsWith("ar")) {
					// Override text view settings if the text is in Arabic.
					justified = false;
					rtl = true;
				}
			}
		}
	}

	/**
	 * Resetting spaceWidth to 0 makes the next formatText remeasure the space, hyphen and ellipsis
	 * widths for the new typeface.
	 */
	public void setTypeface(Typeface tf) {
		paint.setTypeface(tf);
		spaceWidth = 0;
	}

	@Override
	public void setTextColor(int color) {
		textColor = color;
		invalidate();
	}

	public void setTextColorResource(int id) {
		setTextColor(ContextCompat.getColor(getContext(), id));
	}

	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color) {
		paint.setShadowLayer(radius, dx, dy, color);
	}

	@Override
	public CharSequence getText() {
		return text;
	}

	@Override
	public final void setTextSize2(int unit, int size) {
		paint.setTextSize(TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics()));
		spaceWidth = 0;
		textSize = size;
	}
	
	@Override
	public float getTextSize() {
		return textSize;
	}

	public void setMaxLines(int lines) {
		// Zeroing the cached size and segments makes the next formatText run again; 0 means no
		// limit, and a negative value lays out nothing.
		measuredHeight = measuredWidth = 0;
		segments = null;
		maxLines = lines;
	}

	public void setMinLines(int lines) {
		minLines = lines;
	}

	public int getMaxLines() {
		return maxLines;
	}
	
	public int getMinLines() {
		return minLines;
	}

	/**
	 * Distance between the baselines of consecutive lines; valid after the first format.
	 */
	public float getLineHeight() {
		return scaledLineHeight+leading;
	}
	
	public int getLineCount() {
		return lineCount;
	}
	
	public Paint getPaint() {
		return paint;
	}

	public final void setBlock(BlockType blockType, int x, int y) {
		// Only a change in one of the three values clears the layout; forceLayout marks this view
		// for a new measure at the next layout pass.
		if (x != this.blockX || y != this.blockY || blockType != this.blockType) {
			this.blockX = x;
			this.blockY = y;
			this.blockType = blockType;
			segments = null;
			needsFormat = true;
			forceLayout();
		}
	}

	/**
	 * Works in place: out first receives a copy of source, and each kept code point takes no more
	 * chars than it consumed. Because of that, chlen never overtakes p and unread chars are never
	 * overwritten.
	 */
	private static int normalizeText(CharSequence source, int len, char[] out, int maxLines, boolean keepSoftHyphens) {
		// Copy the text into out, compressing whitespace and dropping control
		// and private-use characters. Returns the new length.

		TextUtils.getChars(source, 0, len, out, 0);
		int chlen=0, linecount=0;
		for (int p=0; p<len;) {
			int ch = Character.codePointAt(out, p, len);
			p += Character.charCount(ch);
			// CR LF becomes a single LF, and a lone CR becomes LF.
			if (ch == '\r') {
				ch = '\n';
				if (p < len && out[p] == '\n') {
					continue;
				}
			} else if (ch == '\n' || ch > 0x20 && ch < 0x7f) {
			} else if (ch == 0xad) {  // Soft hyphen, dropped unless kept.
				if (!keepSoftHyphens) {
					continue;
				}
			} else if (ch == 0x200b || ch == 0xa0) {
				// ZERO WIDTH SPACE or NON-BREAKING SPACE
			} else if (Character.isSpaceChar(ch)) {
				if (chlen == 0 || Character.isSpaceChar(out[chlen-1])) {
					continue;
				}
				ch = ' ';
			} else if (Character.isISOControl(ch) || Character.getType(ch) == Character.PRIVATE_USE) {
				continue;
			}
			if (ch == '\n') {
				// With maxLines set, the text ends before the maxLines-th newline; e.g. maxLines 2
				// turns "a\nb\nc" into "a\nb".
				if (maxLines > 0 && ++linecount >= maxLines) {
					break;
				}
				// A space just before a newline is removed.
				if (chlen > 0 && out[chlen-1] == ' ') {
					chlen--;
				}
			}
			for (char c : Character.toChars(ch)) {
				out[chlen++] = c;
			}
		}
		// Trailing space chars, NBSP included, are trimmed.
		while (chlen > 0 && Character.isSpaceChar(out[chlen-1])) {
			chlen--;
		}
		return chlen;
	}

	/**
	 * A run textChars[start, end) drawn at x = left with its baseline at top, relative to the
	 * padding origin; hasSpace marks a run followed by a space, after which justification adds
	 * width.
	 */
	class Segment {
		int start, end;
		float left, top, width;
		boolean hasSpace;

		Segment(int start, int end, float left, float top, float width) {
			this.start = start;
			this.end = end;
			this.left = left;
			this.top = top;
			this.width = width;
		}

		void draw(Canvas canvas) {
			// On devices flagged isEricssonDevice, the chars are copied into a String before
			// drawing.
			if (FlipboardManager.isEricssonDevice) {
				// In RTL mode left is an offset from the right edge: the width is remeasured and
				// the run is drawn at getWidth() minus width minus left. After onDraw translates
				// by the negative right padding, the run ends left pixels before the content
				// area's right edge.
				if (rtl) {
					width = paint.measureText(new String(textChars, start, end - start));
					canvas.drawText(new String(textChars, start, end - start), getWidth() - width - left, top, paint);
				} else {
					canvas.drawText(new String(textChars, start, end - start), left, top, paint);
				}
			} else {
				if (rtl) {
					width = paint.measureText(new String(textChars, start, end - start));
					canvas.drawText(textChars, start, end - start, getWidth() - width - left, top, paint);
				}
				else {
					canvas.drawText(textChars, start, end - start, left, top, paint);
				}
			}
		}

		String getText2() {
			return new String(textChars, start, end - start);
		}

		@Override
		public String toString() {
			return Format.format("%d-%d,%f,%f,%f,%s%s", start, end, left, top, width, hasSpace ? "#," : "", getText2());
		}
	}

	/**
	 * Draws a literal string that is not in textChars, such as the ellipsis or an inserted hyphen;
	 * start and end index this string, and it is drawn at left without RTL mirroring.
	 */
	class FixedSegment extends Segment {
		final String text;

		FixedSegment(String text, float left, float top, float width) {
			super(0, text.length(), left, top, width);
			this.text = text;
		}

		@Override
		final void draw(Canvas canvas) {
			canvas.drawText(text, left, top, paint);
		}

		@Override
		final String getText2() {
			return text;
		}

		@Override
		public String toString() {
			return Format.format("%f,%f,%s", left, top, text);
		}
	}

	/**
	 * Which right-hand corner the setBlock rectangle is cut from.
	 */
	public enum BlockType {
		TOP_RIGHT,
		BOTTOM_RIGHT
	}

	/**
	 * Breaks the text into segments for the given size, unless that was already done for it.
	 */
	private void formatText(int maxWidth, int maxHeight) {
		// Cache hit: the same outer size as last time, and segments not cleared.
		if (segments != null && measuredWidth == maxWidth && measuredHeight == maxHeight) {
			return;
		}
		textLog.debug("formatText mw=%d/%d, mh=%d/%d", maxWidth, measuredWidth, maxHeight, measuredHeight);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// fontHeight spans the font's full extent; e.g. top -18 and bottom 5 give 23, and a
		// multiplier of 1.5 gives a line height of 34.5.
		fontHeight = (fm.bottom-fm.top);
		scaledLineHeight = fontHeight * lineSpacingMultiplier;
		leading = fm.leading;
		measuredWidth = maxWidth;
		measuredHeight = maxHeight;
		// State is reset before the early returns below, so a format that places nothing leaves an
		// empty list and lineCount 0, which gives no text lines in the measured height.
		segments = new ArrayList<>(10);
		lineCount = 0;
		widestLine = 0;
		maxWidth -= getPaddingLeft() + getPaddingRight();
		maxHeight -= getPaddingTop() + getPaddingBottom();
		final int chlen0 = text.length();

		// Nothing is laid out when there is no width, not enough height for one line, a negative
		// maxLines, no text, or less height than minLines lines need.
		if (maxWidth <= 0 || maxHeight < scaledLineHeight || maxLines < 0 || chlen0 == 0
				|| minLines > 0 && maxHeight < scaledLineHeight * minLines) {
			return;
		}

		if (textChars == null || textChars.length < chlen0) {
			textChars = new char[chlen0];
		}
		// Soft hyphens are kept unless the view is single-line; the length is capped to fit
		// textWidths, so normalized chars past 8192 are never laid out.
		int chlen = Math.min(normalizeText(text, chlen0, textChars, maxLines, maxLines != 1), 8192);
		if (chlen == 0) {
			return;
		}

		paint.getTextWidths(textChars, 0, chlen, textWidths);
		// 0 marks the cached space, hyphen and ellipsis widths as stale.
		if (spaceWidth == 0) {
			float[] widths = new float[3];
			paint.getTextWidths(" -\u2026", 0, 3, widths);
			spaceWidth = widths[0];
			hyphenWidth = widths[1];
			ellipsisWidth = widths[2];
		}

		char[] textChars = this.textChars;
		// The first baseline sits at the font's top distance, so the tallest glyph touches the top
		// padding.
		float y = -fm.top;
		lineCount = 1;
		int lineLimit = Math.min(maxLines == 0 ? Integer.MAX_VALUE : maxLines, (int)((maxHeight-scaledLineHeight) / (scaledLineHeight+leading))+1);
		// largestLayout is true while the current line is the last one allowed; only then are
		// ellipses added instead of wrapping.
		boolean largestLayout = lineCount >= lineLimit;
		int lineStartSegment = 0;
		int i = 0;
		char ch = textChars[0];
		int spaceCount = 0;
		float x = 0;
		Segment lastSegment = null;
		// firstWord stays true until something is placed on the current line; a first word that is
		// too wide is cut rather than wrapped.
		boolean firstWord = true;
		out:
		for (;;) {
			boolean widthChanged;
			// With a block set, each line checks whether it overlaps the cut-out rectangle and, if
			// so, is limited to blockX minus the left padding.
			if (blockType == BlockType.TOP_RIGHT) {
				widthChanged = fm.top+y < blockY;
			} else if (blockType == BlockType.BOTTOM_RIGHT) {
				widthChanged = y-fm.top > maxHeight-blockY;
			} else {
				widthChanged = false;
			}
			widestLine = Math.min(widestLine, maxWidth);
			int mw = widthChanged ? blockX-getPaddingLeft() : maxWidth;
			// ch 0 is the end-of-text sentinel used throughout; normalization drops every NUL as
			// an ISO control, so it cannot appear in the text.
			if (ch == 0) {
				widestLine = Math.max(widestLine, x);
				break;
			}
			// Skip the separator before the next word.
			if (ch == ' ' || ch == '\u200b') {
				i++;
				ch = i == chlen ? 0 : textChars[i];
			}
			int s = segments.size();
			float w = 0;
			boolean hyphen = false;
			float hw = 0;
			// h, hw and hyphenSegments remember the last soft hyphen where the line could break:
			// the index to resume at, the width placed before it, and the segment count to keep.
			int h = i;
			float placedWidth = 0;
			int measureStart = i;
			int hyphenSegments = s;
			int j = i;
			// Grows the current word char by char until a separator, the end of the text or an
			// allowed break point, then places or wraps it.
			for (;;) {
				boolean needsSpace;
				int nextMeasureStart;
				char c;
				if (ch != 0 && ch != '\n' && ch != ' ' && ch != '\u200b') {
					// When the part before the soft hyphen plus a hyphen fits, it becomes its own
					// segment; if a hyphen still fits after it, this spot becomes the new break
					// point.
					if (ch == '\u00ad') {
						// Potential hyphenation.
						if (x+placedWidth+w+hyphenWidth <= mw) {
							segments.add(new Segment(j, i, x+placedWidth, y, w));
							nextMeasureStart = i + 1;
							lastSegment = null;
							placedWidth += w;
							w = 0;
							firstWord = false;
							if (x+placedWidth+hyphenWidth <= mw) {
								hyphenSegments = segments.size();
								j = nextMeasureStart;
								hyphen = true;
								hw = placedWidth;
								h = nextMeasureStart;
							} else {
								j = nextMeasureStart;
								nextMeasureStart = measureStart;
							}
						} else {
							nextMeasureStart = measureStart;
						}
					} else {
						w += textWidths[i];
						nextMeasureStart = measureStart;
					}
					i++;
					c = i == chlen ? 0 : textChars[i];
					if (c == 0) {
						ch = c;
						measureStart = nextMeasureStart;
						continue;
					}
					boolean breakable;
					// A break between ch and the next char c is ruled out first when c may not
					// start a line, then when ch may not end one. Otherwise it is allowed after
					// the listed chars and at CJK boundaries, e.g. between two ideographs but not
					// between two hiragana.
					switch (c) {
					// characters that must not start a line
					case ' ': case '!': case '%': case ')': case ',': case '.': case ':': case ';': case '>': case '?': case ']': case '}':
					case '\u00a2': case '\u00a8': case '\u00b0': case '\u00b7': case '\u00bb':
					case '\u02c7': case '\u02c9':
					case '\u2015': case '\u2016': case '\u2019': case '\u201d': case '\u201e': case '\u201f': case '\u2020': case '\u2021': case '\u203a':
					case '\u2103': case '\u2236':
					case '\u3001': case '\u3002': case '\u3003': case '\u3006': case '\u3009': case '\u300b': case '\u300c': case '\u300d': case '\u300e': case '\u300f':
					case '\u3011': case '\u3015': case '\u3017': case '\u3019': case '\u301e': case '\u301f':
					case '\ufe35': case '\ufe39': case '\ufe3d': case '\ufe3f': case '\ufe43': case '\ufe58': case '\ufe5a': case '\ufe5c':
					case '\uff01': case '\uff02': case '\uff05': case '\uff07': case '\uff09': case '\uff0c': case '\uff0e': case '\uff1a': case '\uff1b': case '\uff1f':
					case '\uff3d': case '\uff40': case '\uff5c': case '\uff5d': case '\uff5e': case '\uff60':
						breakable = false;
						break;
					default:
						switch (ch) {
						// characters that must not end a line
						case '$': case '(': case '*': case ',': case '[':
						case '\u00a3': case '\u00a5': case '\u00ab': case '\u00b7':
						case '\u2018': case '\u201c':
						case '\u3008': case '\u300a': case '\u300c': case '\u300e': case '\u3010': case '\u3014': case '\u3016': case '\u3018': case '\u301d':
						case '\ufe57': case '\ufe59': case '\ufe5b':
						case '\uff04': case '\uff08': case '\uff0e': case '\uff3b': case '\uff5b': case '\uff5f': case '\uffe1': case '\uffe5':
							breakable = false;
							break;
						default:
							switch (ch) {
							// characters after which a line may break
							case '-': case '\u00b7':
							case '\u3001': case '\u3002': case '\u3009': case '\u300b': case '\u3011':
							case '\uff02': case '\uff07': case '\uff09': case '\uff0c': case '\uff0e': case '\uff1f': case '\uff5d':
								breakable = true;
								break;
							default:
								// Breaks are allowed next to CJK ideographs and where kana starts or ends.
								breakable = ch >= '\u4e00' && ch <= '\u9faf' ? true
										: c >= '\u4e00' && c <= '\u9faf' ? true
										: ch >= '\u3040' && ch <= '\u309f' ? !(c >= '\u3040' && c <= '\u309f')
										: c >= '\u3040' && c <= '\u309f' ? !(ch >= '\u3040' && ch <= '\u309f')
										: ch >= '\u31f0' && ch <= '\u31ff' ? !(c >= '\u31f0' && c <= '\u31ff')
										: c >= '\u31f0' && c <= '\u31ff' && !(ch >= '\u31f0' && ch <= '\u31ff');
								break;
							}
							break;
						}
						break;
					}
					// No break here, so the word keeps growing.
					if (!breakable) {
						ch = c;
						measureStart = nextMeasureStart;
						continue;
					}
					textLog.debug("needsspace=false, ch='%c', ch=0x%x", c, (int) c);
					// A break point inside a run, so no space width is added after this piece.
					needsSpace = false;
				} else {
					needsSpace = true;
					c = ch;
					nextMeasureStart = measureStart;
				}
				// Trims chars from the end until the word fits. On the last line it trims further
				// to make room for an ellipsis and stops; otherwise the fitting part ends this
				// line and the rest starts the next.
				if (firstWord && x+placedWidth+ww(textChars, nextMeasureStart, i-nextMeasureStart, w) > mw) {
					// The first word of the line doesn't fit: cut it.
					while (i > j && x+placedWidth+ww(textChars, nextMeasureStart, i-nextMeasureStart, w) > mw) {
						i--;
						c = textChars[i];
						w -= textWidths[i];
					}
					if (largestLayout) {
						float fitWidth;
						for (fitWidth = ww(textChars, nextMeasureStart, i-nextMeasureStart, w);
								i > j && x+placedWidth+fitWidth+ellipsisWidth > mw;
								fitWidth = ww(textChars, nextMeasureStart, i-nextMeasureStart, w)) {
							i--;
							w -= textWidths[i];
						}
						if (j < i) {
							segments.add(new Segment(j, i, x+placedWidth, y, fitWidth));
						}
						textLog.debug("word ellipsis firstWord=%s, s=%d, i=%d, nchars=%d/%d, text=%s", firstWord, j, i, chlen, chlen0, text);
						segments.add(new FixedSegment("\u2026", x+placedWidth+fitWidth, y, ellipsisWidth));
						widestLine = Math.max(widestLine, x+placedWidth+fitWidth+ellipsisWidth);
						break out;
					}
					segments.add(new Segment(j, i, x+placedWidth, y, w));
					widestLine = Math.max(widestLine, x+placedWidth+w);
					y += leading+scaledLineHeight;
					lineStartSegment = segments.size();
					largestLayout = ++lineCount >= lineLimit;
					spaceCount = 0;
					x = 0;
					lastSegment = null;
					ch = c;
					firstWord = true;
					continue out;
				}
				// cw is the word's width; in RTL mode ww measures it with the paint instead.
				float cw = ww(textChars, nextMeasureStart, i-nextMeasureStart, w);
				// On the last line the word must leave room for an ellipsis unless it ends the
				// text; the remainder loop then checks whether all remaining chars would still
				// fit. E.g. width 100, line so far 95, remainder 5: if the rest of the text is 3
				// px wide, layout goes on without an ellipsis; if it is 7 px, "…" replaces this
				// word.
				if (largestLayout && (c == 0 ? 0 : ellipsisWidth)+(x+placedWidth+cw) > mw) {
					textLog.debug("x=%f, ww=%f, cw=%f, ch=0x%x, mw=%f, sum=%f, i=%d, nchars=%d/%d, text=%s", x, placedWidth, cw, (int) c, mw, x+placedWidth+cw, i, chlen, chlen0, text);
					float remainder = c == 0 ? -1 : mw-(x+placedWidth+cw);
					for (int p = i; p < chlen && remainder >= 0; p++) {
						remainder -= textWidths[p];
					}
					textLog.debug("remainder=%f", remainder);
					if (remainder < 0) {
						textLog.debug("ellipsis y=%f, lh=%f, mh=%f, lc=%d, ml=%d, x=%f, mw=%f, ew=%f", y, scaledLineHeight, maxHeight, lineCount, maxLines, x+placedWidth+cw, mw, ellipsisWidth);
						// Segments placed for this word, hyphen pieces included, are dropped and
						// the ellipsis takes the word's place.
						segments.subList(s, segments.size()).clear();
						segments.add(new FixedSegment("\u2026", x, y, ellipsisWidth));
						widestLine = Math.max(widestLine, ellipsisWidth+x);
						if (textLog.enabled) {
							validateSegments(mw);
						}
						break out;
					}
				}
				if (x+placedWidth+cw > mw) {
					// Wrap the word, or its part after the last soft hyphen, to the next line.
					if (s < hyphenSegments) {
						placedWidth = hw;
					}
					ch = h == chlen ? 0 : textChars[h];
					segments.subList(hyphenSegments, segments.size()).clear();
					if (hyphen) {
						segments.add(new FixedSegment("-", hw+x, y, hyphenWidth));
						placedWidth += hyphenWidth;
					}
					// Justify only on lines before the last and at widths above 50 spaces; the
					// trailing space of the line's last segment gets no extra.
					if (justified && !largestLayout && mw > spaceWidth*50) {
						// Justify!
						if (justified && lastSegment != null && lastSegment.hasSpace) {
							spaceCount--;
						}
						if (spaceCount > 0) {
							// The leftover width is spread over the spaces, but only if each gets
							// less than 3 space widths. E.g. 30 px left over and 3 spaces give 10
							// each, so the runs after the first, second and third space move 10,
							// 20 and 30 px.
							float extra = (mw-(x+placedWidth))/spaceCount;
							float offset = 0;
							if (extra < spaceWidth*3) {
								for (; lineStartSegment < segments.size(); lineStartSegment++) {
									Segment segment = segments.get(lineStartSegment);
									segment.left += offset;
									if (segment.hasSpace) {
										offset += extra;
									}
								}
								widestLine = mw;
							}
						}
					}
					widestLine = Math.max(widestLine, x+placedWidth);
					if (!largestLayout) {
						y += leading+scaledLineHeight;
						lineStartSegment = segments.size();
						largestLayout = ++lineCount >= lineLimit;
						spaceCount = 0;
						x = 0;
						firstWord = true;
						lastSegment = null;
						i = h;
						continue out;
					}
					break out;
				}
				if (j < i) {
					// Without justification, consecutive words on a line share one segment that
					// also covers the spaces between them; justified lines keep one segment per
					// word so each can be shifted.
					if (lastSegment != null && !justified) {
						// Extend the previous segment instead of starting a new one.
						lastSegment.end = i;
						lastSegment.width = x+placedWidth+cw - lastSegment.left;
					}
					else {
						lastSegment = new Segment(j, i, x+placedWidth, y, cw);
						segments.add(lastSegment);
						if (c == ' ') {
							lastSegment.hasSpace = true;
							spaceCount++;
						}
					}
				}
				x += placedWidth+cw;
				// A hard newline ends the line; on the last line it ends layout.
				if (c == '\n') {
					widestLine = Math.max(widestLine, x+placedWidth);
					if (!largestLayout) {
						y += leading+scaledLineHeight;
						lineStartSegment = segments.size();
						largestLayout = ++lineCount >= lineLimit;
						i++;
						ch = i == chlen ? 0 : textChars[i];
						spaceCount = 0;
						x = 0;
						firstWord = true;
						lastSegment = null;
						continue out;
					}
					break out;
				}
				if (c != 0) {
					firstWord = false;
					// A word ended by a space is followed by one space width; a break point or a
					// zero width space adds none.
					if (c != '\u200b' && needsSpace) {
						x += spaceWidth;
					}
				}
				ch = c;
				continue out;
			}
		}

		if (textLog.enabled) {
			textLog.info("format mw=%f, mh=%f, ml=%d, lc=%d, wl=%f, fc=%d, \"%s\"", maxWidth, maxHeight, maxLines, lineCount, widestLine, segments.size(), JavaUtil.ellipsize(getText().toString(), 65));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each measure is timed and counted only while measureLog is enabled.
		if (measureLog.enabled) {
			measureCount++;
			long startTime = System.nanoTime();
			measureDimensions(widthMeasureSpec, heightMeasureSpec);
			measureTimeNanos += System.nanoTime()-startTime;
		}
		else {
			measureDimensions(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private void measureDimensions(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width, height;

		if (fixedLineCount > 0) {
			switch (heightMode) {
			case MeasureSpec.AT_MOST:
				int lines = Math.min(fixedLineCount, (int) ((maxHeight - scaledLineHeight) / (scaledLineHeight + leading)) + 1);
				maxHeight = getPaddingTop() + (int) Math.ceil(scaledLineHeight + (lines - 1) * (scaledLineHeight + leading)) + getPaddingBottom();
				heightMode = MeasureSpec.EXACTLY;
				break;
			case MeasureSpec.UNSPECIFIED:
				maxHeight = getPaddingTop() + (int) Math.ceil(scaledLineHeight + (fixedLineCount - 1) * (scaledLineHeight + leading)) + getPaddingBottom();
				heightMode = MeasureSpec.EXACTLY;
				break;
			}
		}

		// With both sizes exact, nothing is formatted here; onDraw formats for the final size.
		if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
			setMeasuredDimension(maxWidth, maxHeight);
		}
		else {
			// UNSPECIFIED sides are laid out with no limit.
			int mw = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : maxWidth;
			int mh = heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : maxHeight;
			// Reformat on a new height, after a text or block change, or on a new width unless it
			// equals the width this view reported from its widest line, as when a parent
			// re-measures at the wrap-content width.
			if (mh != measuredHeight || (mw != measuredWidth && mw != getPaddingLeft() + (int) Math.ceil(widestLine) + getPaddingRight()) || needsFormat) {
				formatText(mw, mh);
				needsFormat = false;
			}
			width = widthMode != MeasureSpec.EXACTLY ? getPaddingLeft() + (int) Math.ceil(widestLine) + getPaddingRight() : maxWidth;
			// Height for lineCount lines, by the same formula as lineLimit in formatText.
			height = heightMode != MeasureSpec.EXACTLY ? getPaddingTop() + (int) Math.ceil(scaledLineHeight + (lineCount - 1) * (scaledLineHeight + leading)) + getPaddingBottom() : maxHeight;
			setMeasuredDimension(Math.max(0, width), Math.max(0, height));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (textLog.enabled) {
			// Debug overlay: tinted view and padding area, both diagonals, and the block
			// rectangle.
			Paint paint = new Paint();
			paint.setColor(0x25e04020);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			paint.setColor(0x25f05040);
			canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getHeight()-getPaddingBottom(), paint);
			paint.setColor(Color.BLUE);
			canvas.drawLine(0, 0, getWidth(), getHeight(), paint);
			canvas.drawLine(0, getHeight(), getWidth(), 0, paint);
			if (blockX > 0 || blockY > 0) {
				paint.setColor(0xff8833ee);
				canvas.drawRect(blockX, 0, getWidth(), blockY, paint);
			}
		}

		// A cache hit when the final size matches the last measure; otherwise the text is reflowed
		// for the real size.
		formatText(getWidth(), getHeight());
		paint.setColor(textColor);
		if (rtl) {
			// In RTL mode segments position themselves from the right edge, so the canvas moves
			// left by the right padding.
			canvas.translate(-getPaddingRight(), getPaddingTop());
		} else {
			canvas.translate(getPaddingLeft(), getPaddingTop());
		}
		// Centers the glyphs in the taller line; e.g. font height 20 and multiplier 1.5 give a
		// line of 30, so the text moves down 5.
		if (lineSpacingMultiplier != 1) {
			canvas.translate(0, (scaledLineHeight-fontHeight)/2);
		}
		for (Segment segment : segments) {
			segment.draw(canvas);
		}
	}

	@Override
	public final void setFlipping(boolean flipping) {
	}

	/**
	 * Debug check run after an ellipsis: logs segments that overflow mw, start left of 0, or whose
	 * stored width differs from the paint's measurement.
	 */
	private void validateSegments(int mw) {
		if (segments != null) {
			for (Segment s : segments) {
				if (s.left+s.width > mw) {
					Log.main.warn("invalid line width: %f > %f, %s", s.left+s.width, mw, s);
				}
				if (s.left < 0) {
					Log.main.warn("invalid x position: %s", s);
				}
				if (s.width != paint.measureText(s.getText2())) {
					Log.main.warn("invalid string width: %f != %f, %s", s.width, paint.measureText(s.getText2()), s);
				}
			}
			StringBuilder builder = new StringBuilder();
			for (Segment s : segments) {
				if (builder.length() > 0) {
					builder.append("|");
				}
				builder.append(s.toString());
			}
		}
	}

	// In RTL mode the width is measured by the paint instead of using the summed glyph widths.
	private float ww(char[] chars, int start, int length, float w) {
		if (rtl) {
			// The paint measurement is truncated to whole pixels, and w, the summed glyph widths,
			// is ignored.
			return (float)((int)paint.measureText(chars, start, length));
		} else {
			return w;
		}
	}

	/**
	 * Turning RTL on also turns justification off; turning it off leaves justification off.
	 */
	public void setRtlAlignment(boolean isRtl) {
		rtl = isRtl;
		if (rtl) {
			justified = false;
		}
	}

	/**
	 * No relayout is requested; the value applies the next time formatText reformats, after a
	 * size, text or block change.
	 */
	public void setLineSpacingMultiplier(float lineHeightMultiplier) {
		this.lineSpacingMultiplier = lineHeightMultiplier;
	}
}
