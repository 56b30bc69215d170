/*
 * Timer task that opens the settings screen from the given TOC activity when its timer fires.
 */
package flipboard.activities;

import android.content.Intent;

import java.util.TimerTask;

public class OpenSettingsTask extends TimerTask {
    final TOCActivity activity;

    public OpenSettingsTask(TOCActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.startActivity(new Intent(this.activity, SettingsActivity.class));
    }
}
