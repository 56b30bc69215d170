/*
 * Shows a section feed in a SectionViewFragment tagged "section". On a fresh start the fragment is
 * built from the intent's "sid" and "flipboard_nav_from" extras, and after a restore it is found
 * again by that tag. On first launch a layout with a bottom-bar switcher is used, and the switcher
 * is advanced after a forward flip; shared preferences remember that this happened. Several click
 * handlers and the result, feed-item and section-id callbacks go through sectionFragment, so they
 * rely on onCreate having set it.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlipUtil;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.gui.section.SectionViewFragment;
import flipboard.gui.section.SectionViewPresenter;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.util.ActivityUtil;
import flipboard.util.SocialHelper;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

public class SectionActivity extends FeedActivity {

    public SectionViewFragment sectionFragment;

    View bottomBarCreateAccountView;

    boolean createAccountClicked;

    TextView swipeHintView;

    ViewSwitcher bottomBarViewFlipper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the activity is already finishing or skipCreate is set, super gets null so no saved
        // state is restored, and no layout or fragment is created.
        if (this.isFinishing() || skipCreate) {
            super.onCreate(null);
            return;
        } else {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            this.isSectionActivity = true;
            if (FlipboardManager.isFirstLaunch()) {
                setContentView(R.layout.section_activity);
                ButterKnife.bind(this);
                bottomBarCreateAccountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUtil.openCreateAccount(SectionActivity.this, false, "section");
                        // Set after the create-account screen is opened and cleared again in
                        // onResume, so it is true only between the click and the next resume.
                        createAccountClicked = true;
                    }
                });
                bottomBarCreateAccountView.setBackgroundDrawable(ItemDisplayUtil.createPressedDrawable(ContextCompat.getColor(this, R.color.brand_red_pressed)));
                if (!FlipboardApplication.instance.isFlipAllowed()) {
                    swipeHintView.setText(R.string.swipe_hint);
                }
                // A flip listener is attached when no section swipe has been recorded or when the
                // switcher currently shows the create-account view; otherwise the switcher is
                // advanced at once.
                if (!FlipboardManager.getSharedPrefs().getBoolean("has_swiped_in_section", false) || bottomBarViewFlipper.getCurrentView() == bottomBarCreateAccountView) {
                    FlipUtil.events.eventsOfType(FlipUtil.Message.FLIP_WILL_COMPLETE, FlipUtil.Message.FLIPS_IDLE).compose(BindTransformer.bind(this)).observeOn(AndroidSchedulers.mainThread()).subscribe(new SubscriberAdapter() {
                        @Override
                        public void onNext(Object msg) {
                            // Only a forward flip counts; the preference is written and the
                            // subscriber unsubscribes, so the switch happens just once.
                            if (((FlipUtil.FlipEvent) msg).direction == FlipUtil.Direction.NEXT && bottomBarViewFlipper.getCurrentView() != bottomBarCreateAccountView) {
                                bottomBarViewFlipper.showNext();
                                FlipboardManager.getSharedPrefs().edit().putBoolean("has_swiped_in_section", true).apply();
                                unsubscribe();
                            }
                        }
                    });
                } else {
                    bottomBarViewFlipper.showNext();
                }
            } else {
                setContentView(R.layout.fragment_container);
            }
            String startingItem;
            String nav;
            // A non-null saved state means the fragment manager restores the tagged fragment
            // itself, so adding a new one here would duplicate it.
            if (savedInstanceState == null) {
                startingItem = intent.getStringExtra("sid");
                nav = intent.getStringExtra("flipboard_nav_from");
                boolean launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false);
                // The fragment is treated as launched externally if either launchedExternally or
                // the launch extra read above is true.
                sectionFragment = SectionViewFragment.Companion.newInstance(startingItem, nav, this.launchedExternally || launchedFromSamsung);
                getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, this.sectionFragment, "section").commit();
                return;
            }
            this.sectionFragment = (SectionViewFragment) getSupportFragmentManager().findFragmentByTag("section");
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.createAccountClicked = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the flag extra is set, every other SectionActivity is finished after 300 ms, and the
        // extra is then removed so a later onStart does not repeat this.
        if (this.getIntent().getExtras().getBoolean("should_finish_other_section_activites")) {
            FlipboardManager.postDelayed(300L, new Runnable() {
                @Override
                public void run() {
                    FlipboardActivity.forEachActivity(SectionActivity.class, new flipboard.util.Callback() {
                        @Override
                        public final void onResult(Object sectionActivity) {
                            SectionActivity sectionActivity2 = (SectionActivity) sectionActivity;
                            if (sectionActivity2 != SectionActivity.this) {
                                sectionActivity2.finish();
                            }
                        }
                    });
                    SectionActivity.this.getIntent().removeExtra("should_finish_other_section_activites");
                }
            });
        }
    }

    /**
     * Builds a fresh fragment for the current section id, with "recreate" as the navigation
     * source; replace keeps a single "section" fragment in the container.
     */
    protected final void reloadSection() {
        String startingItem = getSectionId();
        this.sectionFragment = SectionViewFragment.Companion.newInstance(startingItem, "recreate", false);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, this.sectionFragment, "section").commit();
    }

    @Override
    protected final String getSectionId() {
        // Uses the remote id of the section the presenter holds, and falls back to the superclass
        // while the fragment, presenter or section is still missing.
        Section section = null;
        if (this.sectionFragment != null && this.sectionFragment.getPresenter() != null) {
            section = this.sectionFragment.getPresenter().getSection();
        }
        if (section != null) {
            return section.tocSection.getRemoteid();
        }
        return super.getSectionId();
    }

    public void onPageboxClick(View sender) {
        if (!FlipboardManager.isInteractionBlocked() && sender != null) {
            this.sectionFragment.getPresenter().onPageboxClick(sender);
        }
    }

    public void onComposeClicked(View sender) {
        Intent i = new Intent(this, ComposeActivity.class);
        // The section id extra is added only when this.section is set, so ComposeActivity can be
        // started without one.
        if (this.section != null) {
            i.putExtra("extra_section_id", this.section.tocSection.getRemoteid());
        }
        startActivity(i);
    }

    public void onAudioControlClicked(View sender) {
        startActivity(new Intent(this, AudioPlayerActivity.class));
    }

    @Override
    public final void onFeedItemUpdated(FeedItem item) {
        super.onFeedItemUpdated(item);
        SectionViewPresenter sectionViewPresenterInstance = this.sectionFragment.getPresenter();
    }

    public void onSectionButton(View v) {
        SocialHelper.openDetail((FeedItem) v.getTag(), this, "item-album");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded only when a fragment exists; for example, request code 0x10005
        // reaches it as 5.
        if (this.sectionFragment != null) {
            // fragment request codes only keep the lower 16 bits
            this.sectionFragment.onActivityResult(65535 & requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // When isTablet2 is true, search opens SearchTabletActivity and returning true marks the
        // request as handled.
        if (FlipboardApplication.instance.isTablet2()) {
            startActivity(new Intent(this, SearchTabletActivity.class));
            return true;
        }
        return super.onSearchRequested();
    }

    public void onShareClicked(View v) {
        // The share sheet opens only when the clicked view carries a FeedItem tag; other views are
        // ignored.
        if (v.getTag() != null && (v.getTag() instanceof FeedItem)) {
            SocialHelper.showShareSheet(this, (FeedItem) v.getTag(), section, "layout");
        }
    }

    @Override
    public final String getPageName() {
        return "section";
    }

    @Override
    public final List<FeedItem> getFeedItems() {
        // Returns null when no fragment exists; otherwise the items come from a static call on
        // SectionViewFragment, not from this instance.
        if (this.sectionFragment != null) {
            return SectionViewFragment.getFeedItems();
        }
        return null;
    }
}
