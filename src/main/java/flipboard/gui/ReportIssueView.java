/*
 * Provides a scrolling issue-report form. After inflation it fills three spinners from the enums
 * below and a fourth from the JVM's available locales, and keeps the public selected* fields in
 * step with each spinner's choice. The reporter field is prefilled from stored email addresses.
 * Each text change then runs through a debounced Jira user search, whose result sets a status
 * icon, the text colour and an autocomplete dropdown. Callers read the public widgets and selected
 * fields to build a report, and these only hold real values after onFinishInflate has run.
 */
package flipboard.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.JiraClient;
import flipboard.toolbox.rx.ObserverAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public final class ReportIssueView extends ScrollView {
	public enum Types {
		Bug("1"),
		Improvement("4"),
		;

		public String value;

		Types(String value) {
			this.value = value;
		}

		/**
		 * Reverse lookup by linear scan over values(). An unmatched string, including null
		 * (equals(null) is false), throws IllegalArgumentException rather than returning null.
		 */
		public static Types of(String value) {
			for (Types t : values()) {
				if (t.value.equals(value)) {
					return t;
				}
			}
			throw new IllegalArgumentException("Invalid value");
		}
	}

	/**
	 * NOTHING has an empty label and is the default area, so an untouched form reports no area.
	 */
	public enum Area {
		NOTHING(""),
		AND("Android (AND)"),
		LOC("UI String localisation (LOC)"),
		TOP("Wrong topic data (TOP)"),
		AML("Wrong article extraction (AML)"),
		PLAT("General Platform (PLAT)"),
		;

		String label;

		Area(String label) {
			this.label = label;
		}

		/**
		 * Returns the label, so string conversion (for example list text) shows the descriptive
		 * text rather than the constant name.
		 */
		@Override
		public String toString() {
			return label;
		}
	}

	public enum Repro {
		DidNotTry("I didn't try", "10920"),
		Always("Always", "10921"),
		Sometimes("Sometimes", "10922"),
		Rarely("Rarely", "10923"),
		;

		String label;

		public String value;

		Repro(String label, String value) {
			this.label = label;
			this.value = value;
		}

		@Override
		public String toString() {
			return label;
		}

		/**
		 * Same scan as Types.of: the first constant whose value matches wins, and anything else,
		 * null included, throws IllegalArgumentException.
		 */
		public static Repro of(String value) {
			for (Repro r : values()) {
				if (r.value.equals(value)) {
					return r;
				}
			}

			throw new IllegalArgumentException("Invalid value");
		}

	}

	FLBusyView reporterLoading;
	ImageView reporterImage;
	public MaterialAutoCompleteTextView reporter;
	public Spinner type;
	public View areaLabel;
	public Spinner area;
	public Spinner repro;
	public Spinner locale;
	public FLEditText summary;
	public FLEditText description;
	public ImageView attachment;

	/**
	 * Defaults for the enum spinners. onFinishInflate uses each default's ordinal as the initial
	 * spinner position, so the first constant of each enum starts selected.
	 */
	public Types selectedType = Types.Bug;
	public Area selectedArea = Area.NOTHING;
	public Repro selectedRepro = Repro.DidNotTry;

	/**
	 * Set in onFinishInflate to the entry whose display name matches the device locale, or to the
	 * first available locale when none matches.
	 */
	public LocaleItem selectedLocale;
	public ArrayList<LocaleItem> localeItems;

    public ReportIssueView(Context context) {
	    super(context);
    }

    public ReportIssueView(Context context, AttributeSet attrs) {
	    super(context, attrs);
    }

    public ReportIssueView(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
    }

	@TargetApi(21)
    public ReportIssueView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
	    super(context, attrs, defStyleAttr, defStyleRes);
    }

	@Override
	protected final void onFinishInflate() {
		super.onFinishInflate();
		ButterKnife.bind(this);

		final EnumAdapter<Types> typeAdapter = new EnumAdapter<>(getContext(), Types.class);
		type.setAdapter(typeAdapter);
		// The spinner position is the constant's ordinal, so Bug (ordinal 0) starts selected. The
		// listener maps each picked position back to a constant and stores it.
		type.setSelection(selectedType.ordinal());
		type.setOnItemSelectedListener(new AdapterViewOnItemSelectedListenerAdapter() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedType = typeAdapter.getEnumItem(position);
			}
		});

		// Same pattern as the type spinner: the position starts at selectedArea's ordinal and each
		// pick writes back to selectedArea.
		final EnumAdapter<Area> areaAdapter = new EnumAdapter<>(getContext(), Area.class);
		area.setAdapter(areaAdapter);
		area.setSelection(selectedArea.ordinal());
		area.setOnItemSelectedListener(new AdapterViewOnItemSelectedListenerAdapter() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedArea = areaAdapter.getEnumItem(position);
			}
		});

		// Same pattern again, for selectedRepro.
		final EnumAdapter<Repro> reproAdapter = new EnumAdapter<>(getContext(), Repro.class);
		repro.setAdapter(reproAdapter);
		repro.setSelection(selectedRepro.ordinal());
		repro.setOnItemSelectedListener(new AdapterViewOnItemSelectedListenerAdapter() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedRepro = reproAdapter.getEnumItem(position);
			}
		});

		// setup the Spinner with a list of available Locale objects
		Locale myLocale = getResources().getConfiguration().locale;

		// Stays 0 when no available locale matches, so the first list entry becomes the selection.
		int selectedPostion = 0;
		Locale[] locales = Locale.getAvailableLocales();
		localeItems = new ArrayList<>();
		for (Locale l: locales) {
			localeItems.add(new LocaleItem(l.getDisplayName(), l.toString()));
			// Matching is by display name, not locale code. If several available locales share the
			// device locale's display name, the last one wins because each match overwrites the
			// index.
			if (myLocale.getDisplayName().equals(l.getDisplayName())) {
				selectedPostion = localeItems.size()-1;
			}
		}


		final ArrayAdapter<LocaleItem> localeAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, localeItems);
		localeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Assigned here as well as in the listener, so selectedLocale holds the matched entry even
		// before any selection callback fires.
		selectedLocale = localeAdapter.getItem(selectedPostion);

		locale.setAdapter(localeAdapter);
		locale.setSelection(selectedPostion);
		locale.setOnItemSelectedListener(new AdapterViewOnItemSelectedListenerAdapter() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedLocale = localeAdapter.getItem(position);
			}
		});

		// setup a "reporter" autocomplete field
		List<String> previouslyReportedUsers = FlipboardManager.INSTANCE.getReporterSettings().getReporterEmailAddresses();
		// Falls back to the shared-preferences string set when reporter settings give null.
		// Copying it into an ArrayList gives a list that removeAll below can modify.
		if (previouslyReportedUsers == null) {
			previouslyReportedUsers = new ArrayList<>(FlipboardManager.getSharedPrefs().getStringSet("report_issue_previously_used_email_addresses", new TreeSet<String>()));
		}
		// Prefilled before the RxTextView subscription. textChanges emits the current text on
		// subscribe, so a lookup starts for this address without any typing.
		if (!previouslyReportedUsers.isEmpty()) {
			reporter.setText(previouslyReportedUsers.get(0));
		}
		previouslyReportedUsers.removeAll(Collections.singleton(null));

		// Each change first shows the busy indicator and greys the text. Only text left unchanged
		// for 500 ms goes on to a Jira search, and the results are handled on the main thread.
		RxTextView.textChanges(reporter)
			.doOnNext(new Action1<CharSequence>() {
				@Override
				public void call(CharSequence text) {
					reporterLoading.setVisibility(View.VISIBLE);
					reporterImage.setVisibility(View.GONE);
					reporter.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_dark));
				}
			})
			.debounce(500L, TimeUnit.MILLISECONDS)
			.flatMap(new Func1<CharSequence, Observable<List<JiraClient.User>>>() {
				@Override
				public Observable<List<JiraClient.User>> call(CharSequence text) {
					// Errors become an empty list, so a failed search shows the not-found state.
					// Without this, an error would end the subscription and no later text would be
					// searched.
					return JiraClient.getJiraService().findUser(text.toString())
							.onErrorReturn(new Func1<Throwable, List<JiraClient.User>>() {
								@Override
								public List<JiraClient.User> call(Throwable throwable) {
									System.out.println("Got error searching Jira");
									return Collections.emptyList();
								}
							});
				}
			})
			.observeOn(AndroidSchedulers.mainThread())
			.doOnNext(new Action1<List<JiraClient.User>>() {
				@Override
				public void call(List<JiraClient.User> userList) {
					// No match: shows the error icon and red text, and clears any suggestions left
					// in the previous dropdown adapter.
					if (userList.isEmpty()) {
						reporterImage.setImageResource(R.drawable.jira_error);
						reporterImage.setVisibility(View.VISIBLE);
						reporterLoading.setVisibility(View.GONE);
						reporter.setTextColor(ContextCompat.getColor(getContext(), R.color.red_dark));
						@SuppressWarnings("unchecked")
						ArrayAdapter<String> oldAdapter = (ArrayAdapter<String>) reporter.getAdapter();
						if (oldAdapter != null) {
							oldAdapter.clear();
						}
						reporter.dismissDropDown();
					} else if (userList.size() == 1 && userList.get(0).emailAddress.equals(reporter.getText().toString())) {
						// Counts as confirmed only when exactly one user comes back and its email
						// equals the field text exactly. For example, a fully typed address that
						// Jira returns alone shows the ok icon.
						reporterImage.setImageResource(R.drawable.jira_ok);
						reporterImage.setVisibility(View.VISIBLE);
						reporterLoading.setVisibility(View.GONE);
						reporter.dismissDropDown();
					} else {
						// Several users, or one whose email differs from the text: their email
						// addresses replace the autocomplete adapter and the dropdown is opened
						// with them.
						reporter.dismissDropDown();
						List<String> users = new ArrayList<>(userList.size());
						for (JiraClient.User user : userList) {
							users.add(user.emailAddress);
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<>(users));
						adapter.notifyDataSetChanged();
						reporter.setAdapter(adapter);
						reporter.showDropDown();
					}
				}
			})
			.subscribe(new ObserverAdapter<List<JiraClient.User>>());
	}

	/**
	 * toString returns displayName, so ArrayAdapter shows readable names while callers read
	 * localeCode, which comes from Locale.toString().
	 */
	public static class LocaleItem {
		String displayName;
		public String localeCode;
		public LocaleItem(String name, String code) {
			displayName = name;
			localeCode = code;
		}
		@Override
		public String toString() {
			return displayName;
		}
	}
}
