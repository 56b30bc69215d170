/*
 * A text field that turns an at sign followed by letters or digits into mention tokens picked from
 * a dropdown of profiles. When the service is "flipboard", each edit checks the text up to the
 * cursor and, on a match, shows a loading row, then gathers profile search results and matching
 * commenters of the item being replied to, drops duplicate user ids and shows the list only if the
 * text has not changed meanwhile. Tokens hold the symbol plus the search term, and getMentions and
 * getStrippedText swap each token for its profile title.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import com.tokenautocomplete.TokenCompleteTextView;

import flipboard.app.R;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.MentionLink;
import flipboard.model.SearchResultItem;
import flipboard.model.flapresponse.SectionSearchResponse;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FlipboardUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.operators.OperatorDistinct;

/**
 * EditText that supports user mentions.
 * When the user types a <code>@</code> followed by letters or digits, matching profiles are offered for completion.
 * A chosen mention is stored as ⚡ followed by the search term.
 *
 * The getStrippedText and getMentions methods replace those tokens with the mentioned titles.
 *
 */
public class FLMentionEditText extends TokenCompleteTextView {

    /**
     * Prefix of every stored token text and also the token split character set in initialize.
     */
    private static final char symbol = '⚡';
    static Pattern mentionPattern = Pattern.compile(".*(@[a-zA-Z0-9]+)$");
    /**
     * Lookups run only when this equals "flipboard"; null turns them off.
     */
    String service;
    private SearchListAdapter searchAdapter;
    /**
     * When set and it has commentary, its comment authors are offered alongside the search
     * results.
     */
    FeedItem itemReplyingTo;

    public FLMentionEditText(Context context) {
        super(context);
        initialize(context, null);
    }


    public FLMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public FLMentionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    @Override
    protected final View getViewForObject(Object object) {
        Context context = getContext();
        FLStaticTextView tv = new FLStaticTextView(context);
        tv.setTextColor(ContextCompat.getColor(context, R.color.gray189));
        tv.setText("@"+((SearchResultItem) object).title);
        return tv;
    }

    // a mention is only made from a profile picked in the list, never guessed from the typed text
    @Override
    protected final Object defaultObject(String completionText) {
        return null;
    }

    /** Clears the text and the mentions in it. */
    public void reset() {
        clear();
        setText("");
    }

    /** Adds a mention of the profile, shown as its search term marked with the mention symbol. */
    public void addMention(SearchResultItem item, String text) {
        // For getMentions and getStrippedText to find the token later, text must equal
        // item.searchTerm, because they search for the symbol plus that field.
        addObject(item, symbol + text);
    }

    private void initialize(Context context, AttributeSet attrs) {
        AndroidUtil.configurePaint(this.getPaint());

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FLTextView);
            String type = a.getString(R.styleable.FLTextView_typeface);
            if (type == null) {
                type = "normal";
                // If this view was created in the layout xml, we look at the text style property to guess if we should use bold
                String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                // Android textStyle flag values, where 0x1 is bold and 0x3 is bold plus italic;
                // both pick the bold typeface.
                if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
                    type = "bold";
                }
            }
            // Typeface lookup is skipped in the layout editor preview.
            if (!isInEditMode()) {
                setTypeface(FlipboardManager.getTypefaceByName(type));
            }

            String inputTypeString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType");
            // The raw attribute string is decoded so hex forms such as "0x1" parse; OR-ing in
            // TYPE_CLASS_TEXT keeps the text class set whatever the layout says.
            int inputType = inputTypeString == null ? 0 : Integer.decode(inputTypeString);
            setInputType(inputType | InputType.TYPE_CLASS_TEXT);

            a.recycle();
        }
        searchAdapter = new SearchListAdapter(getContext());
        setAdapter(searchAdapter);
        addTextChangedListener(new FLTextWatcherAdapter() {
            // Latest prefix seen; a response is used only if its prefix still equals this, so slow
            // replies for older text are dropped.
            CharSequence lastSequence;

            @Override
            public void afterTextChanged(Editable s) {

                if (service != null && service.equals("flipboard")) {
                    // Only text before the cursor is checked, so a mention being typed
                    // mid-sentence is still found.
                    final CharSequence sequence = getText().subSequence(0, getSelectionEnd());
                    lastSequence = sequence;
                    Matcher m = mentionPattern.matcher(sequence);
                    if (m.matches()) {
                        // The loading row is added only when no popup is open, so results already
                        // shown stay visible while more letters are typed.
                        if (!isPopupShowing()) {
                            setSearchResults(null);
                        }
                        final String searchTerm = m.group(1);
                        Observable<SearchResultItem> sectionList = FlapClient.sectionSearch(searchTerm, "profile").flatMap(new Func1<SectionSearchResponse, Observable<SearchResultItem>>() {
                            @Override
                            public Observable<SearchResultItem> call(SectionSearchResponse response) {
                                return Observable.from(response.searchResultItems);
                            }
                        });

                        Observable<SearchResultItem> commentList;
                        if (itemReplyingTo != null && itemReplyingTo.getCommentary().commentary != null) {
                            // Drops the leading at sign, so "@jo" becomes "jo", matched
                            // case-insensitively anywhere inside the author's name.
                            final String query = searchTerm.substring(1, searchTerm.length());
                            // Avatar size in pixels, used to pick the best-fitting image URL for
                            // each commenter row.
                            final int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.comment_avatar);
                            commentList = Observable.from(itemReplyingTo.getCommentary().commentary).filter(new Func1<Commentary, Boolean>() {
                                @Override
                                public Boolean call(Commentary commentary) {
                                    // Only entries of type "comment" with a display name qualify.
                                    return "comment".equals(commentary.type) && commentary.authorDisplayName != null && commentary.authorDisplayName.toLowerCase().contains(query.toLowerCase());
                                }
                            }).map(new Func1<Commentary, SearchResultItem>() {
                                @Override
                                public SearchResultItem call(Commentary commentary) {
                                    SearchResultItem commentAuthor = new SearchResultItem();
                                    commentAuthor.userid = commentary.userid;
                                    commentAuthor.title = commentary.authorDisplayName;
                                    commentAuthor.feedType = SearchResultItem.FEED_TYPE_PROFILE;
                                    commentAuthor.description = FLMentionEditText.this.getResources().getString(R.string.commenter_name_subtitle);
                                    if (commentary.authorImage != null) {
                                        commentAuthor.imageURL = commentary.authorImage.getBestFitUrl(dimensionPixelSize, dimensionPixelSize);
                                    }
                                    return commentAuthor;
                                }
                            });
                        } else {
                            commentList = Observable.empty();
                        }

                        // Search results come first and commenters after; distinct by user id
                        // keeps the first occurrence, so someone found in both keeps the search
                        // result entry.
                        sectionList.concatWith(commentList).lift(new OperatorDistinct<SearchResultItem, String>(new Func1<SearchResultItem, String>() {
                            @Override
                            public String call(SearchResultItem searchResultItem) {
                                return searchResultItem.userid;
                            }
                        })).doOnNext(new Action1<SearchResultItem>() {
                            @Override
                            public void call(SearchResultItem searchResultItem) {
                                // Stamps the typed term on each item so the token text can be
                                // located again when mentions are resolved.
                                searchResultItem.searchTerm = searchTerm;
                            }
                        }).toList().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<SearchResultItem>>() {
                            @Override
                            public void onNext(List<SearchResultItem> searchResultItems) {
                                if (sequence.equals(lastSequence)) {
                                    setSearchResults(searchResultItems);
                                }
                            }

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the dropdown, including any loading row, is closed.
                                e.printStackTrace();
                                dismissDropDown();
                            }
                        });
                    }
                }
            }
        });

        performBestGuess(false);
        setSplitChar(symbol);
        setDeletionStyle(TokenDeleteStyle.PartialCompletion);
        setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                // Walks back from just before the cursor to the nearest at sign, or to index 0;
                // for "hi @jo" with cursor 6 it returns 3.
                int i = cursor - 1;
                while (i > 0 && text.charAt(i) != '@') {
                    i--;
                }
                return i;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                // The token always ends at the cursor.
                return cursor;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                // A space follows a completed token so typing continues after it.
                return text + " ";
            }
        });

        setLongClickable(true);
    }

    /**
     * Passing null shows a single loading row; either way the dropdown is opened.
     */
    public void setSearchResults(List<SearchResultItem> searchResultItems) {
        searchAdapter.clearResults();
        if (searchResultItems == null) {
            SearchResultItem item = new SearchResultItem();
            item.feedType = SearchResultItem.FEED_TYPE_LOADING;
            searchAdapter.addResult(item);
        } else {
            searchAdapter.addResults(searchResultItems);
        }
        showDropDown();
    }

    /**
     * Only "flipboard" enables mention lookups in the text watcher.
     */
    public void setService(String service) {
        this.service = service;
    }

    public List<MentionLink> getMentions() {
        String text = getText().toString().trim();
        List<Object> mentions = getObjects();
        List<MentionLink> mentionLinks = new ArrayList<>(mentions.size());
        for (Object o : mentions) {
            SearchResultItem item = (SearchResultItem) o;
            String searchTerm = symbol + item.searchTerm;
            int start = text.indexOf(searchTerm);
            int end = item.title.length();
            text = text.replace(searchTerm, item.title);
            int[] range = new int[]{start, end};
            // A token that is not found gives start -1; it is reported as a crash and left out of
            // the result.
            if (range[0] >= 0 && range[1] <= text.length()) {
                mentionLinks.add(new MentionLink(item.userid, range));
            } else {
                RuntimeException e = new RuntimeException("Invalid text location for mention");
                String detail = "Full text was '" + text + "'\nsearchResult title was '" + item.title + "'";
                FlipboardUtil.reportCrash(e, detail);
            }
        }
        return mentionLinks;
    }

    /**
     * Same replacement as getMentions but on the untrimmed text and without building ranges.
     */
    public String getStrippedText() {
        String text = getText().toString();
        List<Object> mentions = getObjects();
        for (Object o : mentions) {
            SearchResultItem item = (SearchResultItem) o;
            String searchTerm = symbol + item.searchTerm;
            text = text.replace(searchTerm, item.title);
        }
        return text;
    }

    /**
     * Set before typing begins so commenters of this item join the suggestions.
     */
    public void setItemReplyingTo(FeedItem itemReplyingTo) {
        this.itemReplyingTo = itemReplyingTo;
    }

    public FeedItem getItemReplyingTo() {
        return this.itemReplyingTo;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back drops focus, and the key still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Drop focus when back is pressed
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
