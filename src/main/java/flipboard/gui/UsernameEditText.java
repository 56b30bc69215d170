/*
 * Username input field that checks the text locally on every edit and asks the server whether the
 * name is free. Each change runs validate, then well-formed names are debounced and sent to
 * FlapClient. Replies that still match the current text are stored in lastResponse, and validate
 * runs again on the main thread. validate sets the helper text and colour and caches its result in
 * valid, which isValid returns. The single listener is told after every local check and every
 * accepted reply.
 */
package flipboard.gui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import butterknife.ButterKnife;

import com.jakewharton.rxbinding.widget.RxTextView;

import flipboard.app.R;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.service.Account;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.rx.ObserverAdapter;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UsernameEditText extends FLEditText {
    /**
     * Allows 1 to 15 ASCII letters, digits or underscores; matches() requires the whole text to
     * fit, so "bob smith" fails on the space.
     */
    private static final Pattern usernamePattern = Pattern.compile("[a-zA-Z0-9_]{1,15}");
    /**
     * Cached result of the last validate call; starts true before any validation has run.
     */
    public boolean valid = true;

    int validColor;

    int invalidColor;

    OnStateChangedListener stateChangedListener;
    /**
     * Only successful server replies are stored; validate uses it only when its username equals
     * the current text, so a reply for an older entry is ignored.
     */
    CheckUsernameResponse lastResponse;
    private boolean allowEmptyInput = false;

    public UsernameEditText(Context context) {
        super(context);
        init();
    }

    public UsernameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UsernameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ButterKnife.bind(this);
        // Asks the keyboard for ASCII input, which is all the username pattern accepts.
        setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII);
        // Validate locally on every change, then ask the server about availability once typing pauses
        RxTextView.textChanges(this)
                .doOnNext(new Action1<CharSequence>() {
                    @Override
                    public void call(CharSequence charSequence) {
                        validate();
                        if (stateChangedListener != null) {
                            stateChangedListener.onStateChanged();
                        }
                    }
                })
                .filter(new Func1<CharSequence, Boolean>() {
                    @Override
                    public Boolean call(CharSequence charSequence) {
                        // Only well-formed names reach the debounce, so an invalid entry never
                        // starts a request. Typing "bob" then "bob!" within 500 ms still lets
                        // "bob" through after the pause; its reply is then dropped by the username
                        // check below.
                        return isValidUsername(charSequence);
                    }
                })
                .debounce(500, TimeUnit.MILLISECONDS)
                .flatMap(new Func1<CharSequence, Observable<CheckUsernameResponse>>() {
                    @Override
                    public Observable<CheckUsernameResponse> call(final CharSequence s) {
                        return FlapClient.getNetwork().checkUsernameAvailability(s.toString())
                                .subscribeOn(Schedulers.io())
                                .filter(new Func1<CheckUsernameResponse, Boolean>() {
                                    @Override
                                    public Boolean call(CheckUsernameResponse checkUsernameResponse) {
                                        // Discards a reply whose username no longer equals the
                                        // field's text, for example a reply for "bob" arriving
                                        // after the user typed "bobby".
                                        return getText().toString().equals(checkUsernameResponse.username);
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(new Action1<CheckUsernameResponse>() {
                                    @Override
                                    public void call(CheckUsernameResponse checkUsernameResponse) {
                                        // An unsuccessful reply is not stored, so validate keeps
                                        // showing the checking state or an earlier result.
                                        if (checkUsernameResponse.success) {
                                            lastResponse = checkUsernameResponse;
                                        }
                                        validate();
                                        if (stateChangedListener != null) {
                                            stateChangedListener.onStateChanged();
                                        }
                                    }
                                });
                    }
                })
                .subscribe(new ObserverAdapter<>());
    }

    @Override
    public final boolean validate() {
        String text = getText().toString();
        Account flipboardAccount = FlipboardManager.INSTANCE.getUser().getAccount("flipboard");
        boolean valid;
        // Checked first so the signed-in user's own screen name counts as valid without a server
        // reply; with no flipboard account the comparison is against null and never matches.
        if (text.equals(flipboardAccount != null ? flipboardAccount.userService.screenname : null)) {
            setHelperText(getContext().getString(R.string.username_valid_using_current));
            setHelperTextColor(validColor);
            valid = true;
        } else if (text.isEmpty()) {
            if (allowEmptyInput) {
                setHelperText(getContext().getString(R.string.username_valid_empty));
                setHelperTextColor(validColor);
                valid = true;
            } else {
                setHelperText(getContext().getString(R.string.username_invalid_empty));
                setHelperTextColor(invalidColor);
                valid = false;
            }
        } else if (text.length() > 15) {
            setHelperText(getContext().getString(R.string.username_invalid_too_long));
            setHelperTextColor(invalidColor);
            valid = false;
        } else if (!isValidUsername(text)) {
            setHelperText(getContext().getString(R.string.username_invalid_chars));
            setHelperTextColor(invalidColor);
            valid = false;
        } else if (lastResponse != null && text.equals(lastResponse.username)) {
            if (lastResponse.available) {
                setHelperText(getContext().getString(R.string.username_valid));
                setHelperTextColor(validColor);
                valid = true;
            } else {
                setHelperText(getContext().getString(R.string.username_unavailable));
                setHelperTextColor(invalidColor);
                valid = false;
            }
        } else {
            // A well-formed name with no matching reply yet shows the checking message in the
            // valid colour but still reports false, so callers cannot proceed until the server
            // answers.
            setHelperText(getContext().getString(R.string.username_checking_availability));
            setHelperTextColor(validColor);
            valid = false;
        }
        UsernameEditText.this.valid = valid;
        return valid;
    }

    @Override
    public final boolean isValid() {
        // Returns the cached result without re-running validate.
        return valid;
    }

    public interface OnStateChangedListener {
        void onStateChanged();
    }

    public void setAllowEmptyInput(boolean allowEmptyInput) {
        this.allowEmptyInput = allowEmptyInput;
        // Revalidates at once so the empty-field message and the listener reflect the new rule
        // without waiting for an edit.
        validate();
        if (stateChangedListener != null) {
            stateChangedListener.onStateChanged();
        }
    }

    static boolean isValidUsername(CharSequence s) {
        // The emptiness check also covers null, which would otherwise be passed to matcher.
        return !TextUtils.isEmpty(s) && usernamePattern.matcher(s).matches();
    }

    public void setOnStateChangedListener(OnStateChangedListener stateChangedListener) {
        // Only one listener is kept; a new one replaces the previous one, and null stops
        // notifications.
        this.stateChangedListener = stateChangedListener;
    }
}
