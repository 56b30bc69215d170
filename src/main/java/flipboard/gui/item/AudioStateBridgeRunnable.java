/*
 * Packages one media-player state change with its bookmark JSON and, when run, calls the matching
 * notification on the detail view's flipmagBridge.
 */
package flipboard.gui.item;

import flipboard.service.audio.FLMediaPlayer;

class AudioStateBridgeRunnable implements Runnable {
    final FlipmagDetailView detailView;
    final FLMediaPlayer.PlayerState state;
    final String bookmarkJson;

    AudioStateBridgeRunnable(FlipmagDetailView view, FLMediaPlayer.PlayerState state, String bookmarkJson) {
        this.detailView = view;
        this.state = state;
        this.bookmarkJson = bookmarkJson;
    }

    @Override
    public void run() {
        // PREPARED maps to the buffering-started event, and states without a case send nothing;
        // the fields are final, so the state sent is the one captured at construction.
        switch (state) {
            case PREPARED:
                detailView.flipmagBridge.audioBufferingDidStart(bookmarkJson);
                break;
            case STARTED:
                detailView.flipmagBridge.audioPlaybackDidStart(bookmarkJson);
                break;
            case PAUSED:
                detailView.flipmagBridge.audioPlaybackDidPause(bookmarkJson);
                break;
            case STOPPED:
                detailView.flipmagBridge.audioPlaybackDidFinish(bookmarkJson);
                break;
            default:
                break;
        }
    }
}
