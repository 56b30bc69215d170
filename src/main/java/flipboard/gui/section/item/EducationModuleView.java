/*
 * A pagebox card that prompts the user to take one of four account actions, selected by the type
 * string in the sidebar group's render hints. setPagebox stores the group and hints and hands that
 * type to setItem. bindItem maps the type to a button label and fills in the title, body,
 * background image and header icon from the group. A tap on the background or the button logs a
 * usage event and opens the screen that matches the type. setPagebox must precede bindItem and any
 * tap, because both read the stored group and hints.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.UpdateAccountActivity;
import flipboard.app.R;
import flipboard.gui.GenericEducationView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;

public class EducationModuleView extends GenericEducationView<String> implements View.OnClickListener, PageboxView {
    private SidebarGroup sidebarGroup;
    private SidebarGroup.RenderHints renderHints;
    private String sectionId;

    public EducationModuleView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);

        // The background and the button share one handler, so either tap acts the same.
        backgroundView.setOnClickListener(this);
        buttonView.setOnClickListener(this);
    }

    @Override
    public void setPagebox(SidebarGroup sidebarGroup) {
        this.sidebarGroup = sidebarGroup;
        // The hints are kept for the usage event and the background image.
        renderHints = sidebarGroup.getPageboxHints();
        setItem(renderHints.type);
    }

    @Override
    public final void bind(Section s, FeedItem item) {
        // A null section leaves sectionId unchanged, so the usage event can carry a null section
        // id.
        if (s != null) {
            sectionId = s.tocSection.getRemoteid();
        }
    }

    @Override
    public FeedItem getItem() {
        // The card reports no feed item.
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getActionView(int actionId) {
        return null;
    }

    @Override
    public final void setActionClickListener(int id, View.OnClickListener clickListener) {

    }

    @Override
    public final boolean setContentTopPadding(int padding) {
        return false;
    }

    @Override
    public final boolean isSticky() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // With no item set, a tap neither logs anything nor opens a screen. The event records the
        // section id, display style, usage type and page index.
        if (item != null) {
            UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.display_style, renderHints.type)
                    .set(UsageEvent.CommonEventData.type, sidebarGroup.usageType)
                    .set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex)
                    .submit();
            // A type string matching none of the cases is still logged but opens nothing.
            switch (item) {
                case "pageboxCreateAccount":
                    ActivityUtil.openCreateAccount(getContext(), false, "pagebox");
                    break;
                case "pageboxFindFriends":
                    // Opens friend search for the current user's uid, tagged with the "pagebox"
                    // source.
                    ActivityUtil.openFindFriends(getContext(), FlipboardManager.INSTANCE.getUser().uid, "pagebox");
                    break;
                case "pageboxAddService": {
                    String title = getResources().getString(R.string.welcome_to_flipboard);
                    // Builds an intent titled with the welcome string and tagged with the
                    // "pagebox" source, then starts it from this view's context.
                    Intent intent = GenericFragmentActivity.createIntent(getContext(),
                            title,
                            2,
                            "pagebox");
                    getContext().startActivity(intent);
                    break;
                }
                case "pageboxCompleteProfile": {
                    Intent intent = new Intent(getContext(), UpdateAccountActivity.class);
                    getContext().startActivity(intent);
                    break;
                }
            }
        }
    }

    @Override
    public final void bindItem() {
        // Each of the four known type strings selects the matching button label.
        int stringRes = 0;
        switch (item) {
            case "pageboxCreateAccount":
                stringRes = R.string.education_module_personalize;
                break;
            case "pageboxFindFriends":
                stringRes = R.string.education_module_search;
                break;
            case "pageboxAddService":
                stringRes = R.string.education_module_magazine;
                break;
            case "pageboxCompleteProfile":
                stringRes = R.string.education_module_follow;
                break;
        }

        titleView.setText(sidebarGroup.title);
        bodyView.setText(sidebarGroup.description);
        buttonView.setText(stringRes);
        // The background image comes from the render hints, while the title and body come from the
        // sidebar group itself.
        Load.createLoader(getContext()).load(renderHints.backgroundImage).into(backgroundView);
        headerIconView.setImageResource(R.drawable.education_header_icon);
    }
}
