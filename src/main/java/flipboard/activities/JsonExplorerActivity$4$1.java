package flipboard.activities;

class JsonExplorerActivity$4$1 implements Runnable {
    final JsonExplorerActivity$4 observer;

    JsonExplorerActivity$4$1(JsonExplorerActivity$4 observer) {
        this.observer = observer;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.observer.activity.loadingIndicator.setVisibility(8);
        this.observer.activity.showFeedItems(this.observer.activity.section.loadItems(), this.observer.activity.section.getDisplayTitle());
    }
}
