package flipboard.activities;

import android.content.Intent;

import java.util.TimerTask;

public class TOCActivityClosure4 extends TimerTask {
    final TOCActivity activity;

    public TOCActivityClosure4(TOCActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.startActivity(new Intent(this.activity, SettingsActivity.class));
    }
}
