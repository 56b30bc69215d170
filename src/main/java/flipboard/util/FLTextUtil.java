/*
 * Builds styled, clickable text for feed items and adjusts the TextViews that show it. The
 * buildLinkedText variants and their same-result aliases all end in applyLinkSpans. It colors web
 * URLs found in the text and makes each section link's referring text or title a clickable span
 * that opens the linked section, pairing each with a typeface span. Other helpers trim, ellipsize
 * or shrink text to fit, route touches to clickable spans and append spanned runs to a builder.
 * The nested span classes carry a link color that can be changed and a typeface that fakes any
 * bold or italic the new face lacks.
 */
package flipboard.util;

import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.usage.UsageHelper;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public class FLTextUtil {

	/**
	 * Builds the author name, linked to the author's section when the item has one.
	 */
	public static CharSequence authorText(FeedItem item, Section section, String fromState) {
		CharSequence authorText;
		FeedSectionLink link = item.getAuthorSectionLink();
		// Without a section link the plain display name is returned, with no spans.
		if (link != null) {
			authorText = buildLinkedText(item.getAuthorDisplayName(), Collections.singletonList(link), section, null,
					fromState);
		} else {
			authorText = item.getAuthorDisplayName();
		}
		return authorText;
	}

	public static CharSequence buildLinkedText(String text, List<FeedSectionLink> links, Section source, Ad ad,
			String fromState) {
		// Uses the gray link color and a null typeface, so applyLinkSpans falls back to the
		// manager's link typeface.
		return buildLinkedTextColored(text, links, source, ad, fromState,
				ContextCompat.getColor(FlipboardApplication.instance, R.color.gray_link), null);
	}

	public static CharSequence buildLinkedText(String text, List<FeedSectionLink> links, Section source, Ad ad,
			String fromState, boolean ellipsize, Typeface typefaceName) {
		int linkColorResId;
		// ellipsize only picks the link color, white when true and gray otherwise; no text is
		// shortened.
		if (ellipsize) {
			linkColorResId = R.color.white;
		} else {
			linkColorResId = R.color.gray_link;
		}

		int linkColor = ContextCompat.getColor(FlipboardApplication.instance, linkColorResId);
		return buildLinkedTextColored(text, links, source, ad, fromState, linkColor, typefaceName);
	}

	public static CharSequence buildLinkedTextColored(String text, List<FeedSectionLink> links, Section source, Ad ad,
			String fromState, int linkColor, Typeface typeface) {
		// A null text yields an empty string. Otherwise the text is wrapped in a new
		// SpannableString and URL highlighting is always on.
		return text == null ? "" : applyLinkSpans(new SpannableString(text), links, source, ad, fromState, linkColor,
				true, typeface);
	}

	/**
	 * @return a SpannableString with embedded clickable links to sections
	 */
	public static CharSequence applyLinkSpans(SpannableString spannableString, List<FeedSectionLink> links,
			Section source, final Ad ad, final String stateName, final int linkColor, final boolean highlightUrls,
			Typeface typeface) {
		if (spannableString != null) {
			FlipboardManager flipboardManager = FlipboardManager.instance;
			String text = spannableString.toString();
			if (typeface == null) {
				// A null typeface is replaced by the manager's link typeface before any span is
				// created.
				typeface = FlipboardManager.getLinkTypeface();
			}
			if (highlightUrls) {
				// Each match of the platform web-URL pattern gets a URL span in linkColor and a
				// typeface span over the same range.
				Matcher matcher = Patterns.WEB_URL.matcher(text);
				while (matcher.find()) {
					int matchStart = matcher.start();
					int matchEnd = matcher.end();
					final String url = matcher.group();
					FLURLSpan clickableSpan = new FLURLSpan(url, linkColor) {
						@Override
						public void updateDrawState(TextPaint ds) {
							// Overriding this only to set the color means URLs are drawn without
							// the underline URLSpan would normally add.
							ds.setColor(this.linkColor);
						}
					};
					spannableString.setSpan(clickableSpan, matchStart, matchEnd, 0);
					spannableString.setSpan(new FLTypefaceSpan(typeface), matchStart, matchEnd, 0);
				}
			}
			if (links != null) {
				for (final FeedSectionLink link : links) {
					// referringText wins over title, and only its first occurrence in the text is
					// linked. Links with neither field, or whose text is not found, are skipped.
					if (link.referringText != null || link.title != null) {
						int index = 0, length = 0;
						if (link.referringText != null) {
							index = text.indexOf(link.referringText);
							length = link.referringText.length();
						} else if (link.title != null) {
							index = text.indexOf(link.title);
							length = link.title.length();
						}
						if (index >= 0) {
							FLClickableSpan clickableSpan = new FLClickableSpan(
									(link.linkColor != 0) ? link.linkColor : linkColor) {
								@Override
								public void onClick(View view) {
									// Clicks are ignored while the manager reports a touch being
									// held.
									if (!FlipboardManager.isTouchHeld()) {
										FlipboardManager flipboardManager = FlipboardManager.instance;
										// The target section comes from the current user. The ad's
										// id and usage type and the source section's remote id are
										// stored in its unreadCount, adType and description fields
										// before the section is opened.
										Section targetSection = flipboardManager.getUser().getSection(link);
										if (ad != null) {
											targetSection.unreadCount = ad.ad_id;
											targetSection.adType = UsageHelper.getUsageType(ad);
										}
										if (source != null) {
											targetSection.description = source.tocSection.getRemoteid();
										}
										ActivityUtil.openSection(view.getContext(), targetSection, stateName);
									}

								}

								@Override
								public void updateDrawState(TextPaint ds) {
									ds.setColor(this.linkColor);
								}
							};
							spannableString.setSpan(clickableSpan, index, index + length, 0);
							spannableString.setSpan(new FLTypefaceSpan(typeface), index, index + length, 0);
						}
					}
				}
			}
		} else {
			// A null spannable returns an empty string rather than null.
			return "";
		}
		return spannableString;
	}

	/** Section-linked text (same as the five-argument {@link #buildLinkedText}). */
	public static CharSequence formatSectionLinks(String text, List<FeedSectionLink> links, Section source, Ad ad,
			String fromState) {
		return buildLinkedText(text, links, source, ad, fromState);
	}

	/** Section-linked text in the link color for the background (same as the seven-argument {@link #buildLinkedText}). */
	public static CharSequence buildLinkedTextStyled(String text, List<FeedSectionLink> links, Section source, Ad ad,
			String fromState, boolean inverted, Typeface typeface) {
		return buildLinkedText(text, links, source, ad, fromState, inverted, typeface);
	}

	/**
	 * Gives the same result as the seven-argument buildLinkedText.
	 */
	public static CharSequence getLinkedText(String text, List<FeedSectionLink> links, Section source, Ad ad,
			String fromState, boolean inverted, Typeface typeface) {
		return buildLinkedText(text, links, source, ad, fromState, inverted, typeface);
	}

	/** Section-linked text in the given link color (same as {@link #buildLinkedTextColored}). */
	public static CharSequence buildSectionLinkText(String text, List<FeedSectionLink> links, Section source, Ad ad,
			String fromState, int linkColor, Typeface typeface) {
		return buildLinkedTextColored(text, links, source, ad, fromState, linkColor, typeface);
	}

	public static void ellipsize(final TextView cardTitle) {
		CharSequence s = cardTitle.getText();
		if (s instanceof SpannedString) {
			final SpannedString text = (SpannedString) s;
			if (cardTitle.getLineCount() > 1) {
				// keep the first line minus three characters, append ellipsis
				CharSequence trimmed = text.subSequence(0, cardTitle.getLayout().getLineVisibleEnd(0) - 3);
				cardTitle.setText(TextUtils.concat(trimmed, "\u2026"));
			}
		}
	}

	/**
	 * The listener casts the view to FLTextView, so it must only be set on one. It maps the touch
	 * point to a character offset and reports the touch as handled when a clickable span covers
	 * that offset. onClick fires on ACTION_UP only.
	 */
	public static void enableSpanTouch(final TextView cardAuthor) {
		cardAuthor.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CharSequence text = ((FLTextView) v).getText();
				Spannable stext = Spannable.Factory.getInstance().newSpannable(text);
				boolean ret = false;

				FLTextView widget = (FLTextView) v;
				int action = event.getAction();

				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
					int x = (int) event.getX();
					int y = (int) event.getY();

					try {
						// Subtracting padding and adding scroll turns view coordinates into layout
						// coordinates. If this throws, a usage event is logged and the unadjusted
						// values are used.
						x -= widget.getTotalPaddingLeft();
						y -= widget.getTotalPaddingTop();
					} catch (Exception e) {
						e.printStackTrace();
						FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted, "exception_in_spannable_touch");
					}

					x += widget.getScrollX();
					y += widget.getScrollY();

					Layout layout = widget.getLayout();
					if (layout != null) {
						int line = layout.getLineForVertical(y);
						int off = layout.getOffsetForHorizontal(line, x);

						// With start equal to end, getSpans returns the spans covering that
						// offset, and the first one handles the click.
						ClickableSpan[] link = stext.getSpans(off, off, ClickableSpan.class);

						if (link.length != 0) {
							if (action == MotionEvent.ACTION_UP) {
								link[0].onClick(widget);
							}
							ret = true;
						}
					}
				}

				// Other actions, and touches that miss every span, return false so the view's own
				// touch handling still runs.
				return ret;
			}
		});
	}

	/**
	 * Replaces line breaks and tabs with spaces only in the first 80 characters and appends the
	 * rest unchanged. In a 100-character text, characters 80 to 99 keep their newlines.
	 */
	public static String truncateForPreview(String text) {
		String beginning = null;
		String reveal = null;
		if (text.length() > 80) {
			beginning = text.substring(0, 80);
			reveal = text.substring(80, text.length());
		} else {
			beginning = text;
		}

		// \r\n is replaced before \n so a Windows line break becomes a single space rather than a
		// stray \r followed by a space.
		beginning = beginning.replace("\r\n", " ");
		beginning = beginning.replace("\n", " ");
		beginning = beginning.replace("\t", " ");
		if (reveal != null) {
			beginning = beginning + reveal;
		}
		return beginning;
	}

	public static boolean canFit(double scale, int minFontSize, int totalTextSize, int sheetSize, int lineHeight,
			int boxHeight) {
		// Characters per line is minFontSize * scale / lineHeight, truncated. 12 * 10 / 20 = 6, so
		// 100 characters need ceil(100 / 6) = 17 lines, which must be no more than sheetSize and
		// fit 17 * 20 = 340 px within boxHeight.
		int capacity = (int) (minFontSize * scale / lineHeight);
		int lines = (int) Math.ceil((float) totalTextSize / capacity);
		return lines <= sheetSize && lines * lineHeight <= boxHeight;
	}

	/**
	 * Gradually shrinks text size to fit within maxWidth. Does not check/restore original text size.
	 *
	 * @param textView the TextView to shrink
	 * @param text the text to measure
	 * @param maxWidth the width to try to fit
	 * @param minFontSize the smallest allowed font size
	 * @param dp1 the amount the text size is reduced by on each step
	 * @param metrics the BoringLayout.Metrics object to reuse while measuring
	 */
	public static void shrinkTextToFit(TextView textView, CharSequence text, int maxWidth, int minFontSize, float dp1,
			BoringLayout.Metrics metrics) {
		// This is the view's own paint, so each setTextSize below changes what the next
		// measurement sees.
		TextPaint floatPaint = textView.getPaint();
		for (; ; ) {
			// isBoring returns null for text that cannot use a single-line boring layout, which
			// ends the loop with no shrinking. Otherwise it fills metrics with the width at the
			// current size.
			metrics = BoringLayout.isBoring(text, floatPaint, metrics);
			if (metrics == null || metrics.width <= maxWidth) {
				break;
			}
			// Each step lowers the size by dp1 px, clamped at minFontSize. With 20 px text, dp1 2
			// and min 14 the sizes tried are 18, 16 and 14, and the loop stops at 14 even if the
			// text is still too wide.
			float textSize = textView.getTextSize() - dp1;
			textSize = Math.max(minFontSize, textSize);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			if (textSize <= minFontSize) {
				break;
			}
		}
	}

	/**
	 * Makes sure that the provided TextView has a MovementMethod that can handle URL clicks.
	 */
	public static void enableLinkMovement(TextView textView) {
		// Installs the shared LinkMovementMethod only when links are clickable and the view does
		// not already use a LinkMovementMethod. An existing subclass instance is kept.
		MovementMethod linkMovementMethod = textView.getMovementMethod();
		if ((linkMovementMethod == null || !(linkMovementMethod instanceof LinkMovementMethod))
				&& textView.getLinksClickable()) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/** Lets the text view's links be clicked (same as {@link #enableLinkMovement}). */
	public static void enableLinkHandling(TextView textView) {
		enableLinkMovement(textView);
	}

	/**
	 * Same as enableLinkMovement.
	 */
	public static void enableLinkClicks(TextView textView) {
		enableLinkMovement(textView);
	}

	/** Shrinks the text size until the text fits the width (same as {@link #shrinkTextToFit}). */
	public static void fitTextSize(TextView textView, CharSequence text, int maxWidth, int minFontSize, float dp1,
			BoringLayout.Metrics metrics) {
		shrinkTextToFit(textView, text, maxWidth, minFontSize, dp1, metrics);
	}

	public static SpannableStringBuilder appendClickable(SpannableStringBuilder sb, String text,
			ClickableSpan clickableSpan) {
		// The span covers exactly the appended run. INCLUSIVE_EXCLUSIVE makes text inserted at its
		// start take the span, but not text appended after it.
		int start = sb.length();
		sb.append(text);
		sb.setSpan(clickableSpan, start, start + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return sb;
	}

	public static SpannableStringBuilder appendTypeface(SpannableStringBuilder sb, String text, Typeface typeface) {
		int start = sb.length();
		sb.append(text);
		sb.setSpan(new FLTypefaceSpan(typeface), start, start + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return sb;
	}

	/**
	 * Custom ClickableSpan that let you set the link color at construction time.
	 */
	public abstract static class FLClickableSpan extends ClickableSpan implements FLLinkSpan {

		/**
		 * Read by the anonymous subclasses' updateDrawState, and setLinkColor can change it after
		 * construction.
		 */
		int linkColor;

		public FLClickableSpan(int linkColor) {
			super();
			this.linkColor = linkColor;
		}

		@Override
		public final void setLinkColor(int linkColor) {
			this.linkColor = linkColor;
		}

		public final int getLinkColor() {
			return linkColor;
		}

	}

	/**
	 * Custom URLSpan that let you set the link color at construction time. Also, it adds https:// before the URLSpan if the URL is missing its scheme.
	 */
	public static class FLURLSpan extends URLSpan implements FLLinkSpan {

		int linkColor;

		public FLURLSpan(String url, int linkColor) {
			super(url);
			this.linkColor = linkColor;
		}

		@Override
		public String getURL() {
			String superURL = super.getURL();
			Uri uri = Uri.parse(superURL);
			if (TextUtils.isEmpty(uri.getScheme())) {
				superURL = "https://" + superURL;
			}
			return superURL;
		}

		@Override
		public final void setLinkColor(int linkColor) {
			this.linkColor = linkColor;
		}

	}

	/**
	 * Lets callers recolor either span type through one interface.
	 */
	public interface FLLinkSpan {
		void setLinkColor(int linkColor);
	}

	public static class FLTypefaceSpan extends MetricAffectingSpan {
		private final Typeface typeface;

		public FLTypefaceSpan(Typeface typeface) {
			this.typeface = typeface;
		}

		@Override
		public void updateMeasureState(TextPaint p) {
			// Applied both for measuring and for drawing, so the widths the layout measures match
			// the glyphs that are drawn.
			applyTypeface(p, typeface);
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			applyTypeface(tp, typeface);
		}

		public void applyTypeface(TextPaint paint, Typeface tf) {
			Typeface old = paint.getTypeface();
			int oldStyle = old == null ? 0 : old.getStyle();
			// fake holds the styles the paint's current typeface has but the new one lacks. Going
			// from bold to regular gives BOLD, which is faked with setFakeBoldText, and a missing
			// italic is faked with a 0.25 skew.
			int fake = oldStyle & ~tf.getStyle();
			if ((fake & Typeface.BOLD) != 0) {
				paint.setFakeBoldText(true);
			}

			if ((fake & Typeface.ITALIC) != 0) {
				paint.setTextSkewX(0.25f);
			}

			paint.setTypeface(tf);
		}
	}

}
