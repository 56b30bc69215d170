/*
 * Loads saved values into a settings class's public static boolean and enum fields from a private
 * SharedPreferences file named after that class.
 */
package flipboard.settings;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.service.FlipboardManager;
import flipboard.util.Log;

import java.lang.reflect.Field;

public class Settings {

	public static SharedPreferences getPrefsFor(Class<?> clazz) {
		FlipboardManager manager = FlipboardManager.instance;
		return FlipboardManager.getAppContext().getSharedPreferences(clazz.getName(), Context.MODE_PRIVATE);
	}

	public static void init(Class<?> clazz) {
		SharedPreferences prefs = getPrefsFor(clazz);
		try {
			// getFields returns only public fields, inherited ones included; the null target in
			// the setters works only for static fields.
			Field[] f = clazz.getFields();
			for (Field fi : f) {
				Class<?> type = fi.getType();
				String name = fi.getName();
				if (type == boolean.class) {
					// A field with no stored key keeps its declared default.
					if (prefs.contains(name)) {
						fi.setBoolean(null, prefs.getBoolean(name, false));
					}
				} else if (type.isEnum()) {
					if (prefs.contains(name)) {
						// Enum values are stored under the field name as the constant's name.
						Object enumConst = Enum.valueOf((Class<Enum>) type, prefs.getString(name, null));
						if (enumConst != null) {
							fi.set(null, enumConst);
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception ends the loop, so the remaining fields keep their defaults; it is only
			// logged.
			Log.main.errorException(e);
		}
	}

}
