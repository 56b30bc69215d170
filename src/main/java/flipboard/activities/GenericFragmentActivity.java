/*
 * Hosts a single fragment chosen by an integer type read from the launching intent's extras, which
 * createIntent fills in. onCreate builds the fragment and places it in the content frame. Types in
 * fullScreenTypes get a layout without a toolbar; all other types get a toolbar that shows the
 * optional title. getPageName maps the same type codes to page names. Activity results are
 * forwarded to every hosted fragment, and onBrickClicked opens a section for views tagged with
 * content drawer items.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.PinFragment;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.debug.NetworkRequestListFragment;
import flipboard.gui.discovery.DiscoveryFragment;
import flipboard.gui.notifications.NotificationSubTabsFragment;
import flipboard.gui.personal.SocialNetworksFragment;
import flipboard.gui.section.EmptyMagazineFragment;
import flipboard.gui.section.MagazineGridFragment;
import flipboard.gui.section.SuggestedUsersFragment;
import flipboard.gui.section.UserListFragment;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.JavaUtil;
import flipboard.util.ActivityUtil;

import java.util.List;

/**
 * Activity that hosts a single fragment chosen by type.
 */
public class GenericFragmentActivity extends FlipboardActivity {
    /**
     * Types shown without a toolbar: 16 contributors, 17 web help, 26 discovery.
     */
    public static final List<Integer> fullScreenTypes = JavaUtil.asList(16, 17, 26);
    private Fragment fragment;
    /**
     * Defaults to 0 when the extras lack a type; no case matches 0, so no fragment is added.
     */
    private int fragmentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle args = getIntent().getExtras();
        // Without extras there is nothing to show, so the activity finishes right after
        // super.onCreate.
        if (args == null) { // we'll quit quietly if we weren't told what we're supposed to display :)
            super.onCreate(savedInstanceState);
            finish();

        } else {
            super.onCreate(savedInstanceState);
            this.fragmentType = args.getInt("generic_fragment_type", 0);
            String navFrom = args.getString("extra_nav_from");
            // A type with no case leaves fragment null; the layout is still set, nothing is added,
            // and getPageName reports "unnamed_generic".
            switch (this.fragmentType) {
                case 2:
                    this.fragment = SocialNetworksFragment.newInstance();
                    break;
                case 3:
                    this.fragment = new NetworkRequestListFragment();
                    break;
                case 4:
                    this.fragment = new UserListFragment();
                    // The whole extras bundle becomes the fragment's arguments, so
                    // UserListFragment reads its inputs from the launching intent.
                    this.fragment.setArguments(args);
                    break;
                case 5:
                    this.fragment = SuggestedUsersFragment.newInstance(args.getString("extra_user_id"), navFrom);
                    // Type 5 also turns off swipe-to-close.
                    this.swipeToCloseEnabled = false;
                    break;
                case 10:
                    this.fragment = MagazineGridFragment.newInstance(args.getString("extra_section_id"), navFrom);
                    break;
                case 12:
                    this.fragment = new EmptyMagazineFragment();
                    break;
                case 13:
                    // The URI is taken from the extras under the same key the fragment reads;
                    // callers must add it, because createIntent does not.
                    this.fragment = FlipboardAuthenticatorFragment.newInstance((Uri) args.getParcelable("extra_token_uri"));
                    break;
                case 15:
                    this.fragment = LicensesFragment.newInstance();
                    break;
                case 16:
                    this.fragment = MagazineContributorsFragment.newInstance(args.getString("extra_section_id"));
                    break;
                case 17:
                    this.fragment = WebHelpFragment.newInstance(args.getString("extra_help_url"));
                    break;
                case 18:
                    this.fragment = PinFragment.newInstance();
                    break;
                case 25:
                    this.fragment = NotificationSubTabsFragment.newInstance(true);
                    break;
                case 26:
                    this.fragment = new DiscoveryFragment();
                    break;
            }

            // Stays null for full-screen types, so any title passed for them is ignored.
            FLToolbar toolbar = null;
            String title = args.getString("fragment_title");

            if (fullScreenTypes.contains(this.fragmentType)) {
                setContentView(R.layout.fragment_container);
            } else {
                setContentView(R.layout.fragment_container_compose);
                toolbar = (FLToolbar) findViewById(R.id.toolbar);
                setToolbar(toolbar);
                // Only the empty-magazine screen (type 12) shows a toolbar divider.
                if (this.fragmentType == 12) {
                    toolbar.setDividerEnabled(true);
                }
            }

            if (title != null && toolbar != null) {
                toolbar.setTitle(title);
            }

            if (this.fragment != null) {
                // The commit runs asynchronously. For a FlipboardPageFragment, the hint set next
                // arrives before resume, so it only records visible and onResume then shows the
                // page.
                getSupportFragmentManager().beginTransaction().replace(R.id.generic_content_frame, this.fragment, "generic_fragment_type").commit();
                // mark the hosted fragment as visible
                this.fragment.setUserVisibleHint(true);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition must come after finish() to replace the exit animation; only
        // discovery (type 26) slides out to the bottom.
        if (this.fragmentType == 26) {
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.fragment != null) {
            // Clears the hint set in onCreate when the activity goes away.
            this.fragment.setUserVisibleHint(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each non-null fragment gets the result, since the fragment list can hold null entries;
        // this is how results such as the barcode scan parsed by FlipboardAuthenticatorFragment
        // reach a hosted fragment.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Puts only the title, type and navigation source; extras a type needs, such as a section id
     * or help URL, must be added by the caller.
     */
    public static Intent createIntent(Context context, String title, int fragmentType, String navFrom) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("fragment_title", title);
        intent.putExtra("generic_fragment_type", fragmentType);
        intent.putExtra("extra_nav_from", navFrom);
        return intent;
    }

    @Override
    public final String getPageName() {
        // Uses the same type codes as the switch in onCreate.
        switch (this.fragmentType) {
            case 2:
                return "accounts";
            case 3:
                return "request_log";
            case 4:
                return "user_list";
            case 5:
                return "suggested_users";
            case 10:
                return "magazine_grid";
            case 12:
                return "magazine_empty";
            case 13:
                return "barcode_authenticator";
            case 15:
                return "licenses";
            case 16:
                return "magazine_contributors";
            case 17:
                return "help_web";
            case 18:
                return "pin_validator";
            case 25:
                return "notifications_generic";
            case 26:
                return "discover_generic";
            default:
                return "unnamed_generic";
        }
    }

    public void onBrickClicked(View view) {
        Section section;
        ContentDrawerListItem tag = (ContentDrawerListItem) view.getTag();
        // Item type 8 is a SectionListItem and type 4 a ConfigSection; either is looked up among
        // the user's sections by its remote id.
        if (tag.getItemType() == 8) {
            SectionListItem listItem = (SectionListItem) tag;
            section = FlipboardManager.INSTANCE.getUser().getSectionById(listItem.remoteid.toString());
        } else if (tag.getItemType() == 4) {
            ConfigSection configSection = (ConfigSection) tag;
            section = FlipboardManager.INSTANCE.getUser().getSectionById(configSection.remoteid.toString());
        } else {
            section = null;
        }
        // When the user has no matching section, or the tag is of another type, a Section is built
        // from the tag itself.
        if (section == null) {
            section = Section.fromListItem((ContentDrawerListItem) view.getTag());
        }
        // Remote ids starting with "synthetic/fullContentGuide" open the content drawer activity
        // instead of a section.
        if (section.tocSection.getRemoteid().startsWith("synthetic/fullContentGuide")) {
            Intent intent = new Intent(this, ContentDrawerPhoneActivity.class);
            intent.putExtra("opened_from_discovery", true);
            startActivity(intent);
            return;
        }
        // Every other section is opened with "simple_content_guide" as its navigation source.
        ActivityUtil.openSection(this, section, "simple_content_guide");
    }
}
