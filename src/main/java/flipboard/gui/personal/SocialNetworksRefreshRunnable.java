/*
 * Rebuilds the list items from the fragment's last parsed services and replaces the adapter's
 * items.
 */
package flipboard.gui.personal;

class SocialNetworksRefreshRunnable implements Runnable {
    final SocialNetworksFragment fragment;

    SocialNetworksRefreshRunnable(SocialNetworksFragment socialNetworksFragment) {
        this.fragment = socialNetworksFragment;
    }

    @Override
    public void run() {
        this.fragment.adapter.setItems(SocialNetworksFragment.buildListItems(this.fragment.services));
    }
}
