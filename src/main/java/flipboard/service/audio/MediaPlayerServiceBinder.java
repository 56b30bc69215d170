/*
 * Binder that holds a MediaPlayerService reference, reachable through its package-private field.
 */
package flipboard.service.audio;

import android.os.Binder;

public class MediaPlayerServiceBinder extends Binder {
    MediaPlayerService service;

    public MediaPlayerServiceBinder(MediaPlayerService service) {
        this.service = service;
    }
}
