package flipboard.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import flipboard.json.JsonSerializationWrapper;
import flipboard.model.NotificationMessage;
import flipboard.notifications.NotificationIntentHelper;

/**
 * A push message delivered to this device (the push service broadcasts it with its data as string extras; the
 * "group" extra holds its JSON), shown as a system notification.
 */
public class GCMMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        if (data == null) {
            return;
        }
        JsonObject json = new JsonObject();
        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (value == null) {
                continue;
            }
            if (key.equals("group")) {
                json.add(key, new JsonParser().parse(value.toString()));
            } else {
                json.addProperty(key, value.toString());
            }
        }
        NotificationMessage message = JsonSerializationWrapper.fromJson(json.toString(), NotificationMessage.class);
        if (message != null) {
            NotificationIntentHelper.showNotification(context, message);
        }
    }
}
