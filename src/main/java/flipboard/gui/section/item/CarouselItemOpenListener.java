/*
 * Handles a click on one carousel tile. If the item carries a click value, it reports an ad click
 * first. It then resolves the item to a section through the current user, logs an enter tap on the
 * owning carousel and opens that section, using a navigation source derived from the carousel's
 * usage type.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.SidebarGroup;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;

import java.util.List;

class CarouselItemOpenListener implements View.OnClickListener {
    final PageboxPaginatedCarousel carousel;
    final FeedItem item;

    CarouselItemOpenListener(PageboxPaginatedCarousel carousel, FeedItem item) {
        this.carousel = carousel;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        if (item.getClickValue() != null) {
            FLAdManager.trackClick(item.getClickValue(), (List) null);
        }

        // The tap is logged with the resolved section's remote id, not the item's, before the
        // section opens.
        Section newSection = FlipboardManager.INSTANCE.getUser().getSectionForLink(
                new FeedSectionLink(item));
        carousel.trackTap(newSection.tocSection.getRemoteid(), UsageEvent.EventAction.enter);
        ActivityUtil.openSection(carousel.getContext(), newSection, SidebarGroup.getPageboxNavFrom(carousel.usageType));
    }
}
