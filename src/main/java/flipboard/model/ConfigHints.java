/*
 * Configures in-app hints: a global spacing interval and per-session cap, then each hint's text
 * keys, appearance, version and locale targeting, and conditions. Condition nests through its own
 * conditions list, so conditions can form a tree.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.service.FlipboardManager;

import java.util.List;

public class ConfigHints extends JsonSerializable {
    public float hintSeparationTimeInterval;
    public float hintsPerSessionFrequencyCap;
    public List<Hint> hints;

    public static class Hint extends JsonSerializable {
        public static final String TYPE_PULSE = String.valueOf("pulse");

        public String id;
        public String titleKey;
        public String subtitleKey;
        public String type;
        public String url;
        public String tag;

        /**
         * These initial values remain unless parsed data replaces them.
         */
        public float duration = 8;
        public float backgroundOpacity;
        public float pulseOpacity = 0.7f;
        public float pulseSize = 90;
        public float bubbleDistance = 40;
        public float presentationDelay;

        public boolean enabled = true;
        public boolean hidePulse;
        public boolean modal;
        public boolean ignoresGlobalCaps;

        /**
         * -1 is the starting value for both version bounds when the data omits them.
         */
        public int minVersion = -1;
        public int maxVersion = -1;

        public List<String> locales;
        public List<String> languages;
        public List<String> idioms;
        public List<String> tags;
        public List<Condition> inclusionConditions;
        public List<Condition> conditions;

        /**
         * Titles are stored as keys and resolved through FlipboardManager.getDynamicString on each
         * call.
         */
        public String title() {
            return FlipboardManager.getDynamicString(titleKey);
        }

        public String subtitle() {
            return FlipboardManager.getDynamicString(subtitleKey);
        }
    }

    public static class Condition extends JsonSerializable {
        public String type;
        public String action;
        public String comparison;
        public float value;
        public List<Condition> conditions;
    }
}
