package flipboard.gui.personal;

class SocialNetworksFragment$3 implements Runnable {
    final SocialNetworksFragment fragment;

    SocialNetworksFragment$3(SocialNetworksFragment socialNetworksFragment) {
        this.fragment = socialNetworksFragment;
    }

    @Override
    public void run() {
        this.fragment.adapter.setItems(SocialNetworksFragment.buildListItems(this.fragment.services));
    }
}
