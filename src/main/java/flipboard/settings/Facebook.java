/*
 * Declares the Facebook sharing flag, maps its preference key to a default-text string resource,
 * and then loads any saved value over the field's default.
 */
package flipboard.settings;

import flipboard.app.R;

import java.util.HashMap;
import java.util.Map;

public class Facebook extends Settings {
	public static boolean  implicit_share_facebook = false;

	public static final Map<String, Integer> STRINGS = new HashMap<>(1);
	static {
		STRINGS.put("facebook_implicit_share_facebook", R.string.admin_default_facebook_implicit_sharing);
		
		Settings.init(Facebook.class);
	}
}
