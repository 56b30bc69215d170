/*
 * Handles a tile's subscribe button: it only logs a subscribe tap through the owning carousel,
 * keyed by the remote id of a section link built from the item.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.toolbox.usage.UsageEvent;

class CarouselItemSubscribeListener implements View.OnClickListener {
    final PageboxPaginatedCarousel carousel;
    final FeedItem item;

    CarouselItemSubscribeListener(PageboxPaginatedCarousel carousel, FeedItem item) {
        this.carousel = carousel;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        carousel.trackTap(new FeedSectionLink(item).remoteid, UsageEvent.EventAction.subscribe);
    }
}
