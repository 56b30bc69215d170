/*
 * Pairs a first-run section with brand, device, locale and manufacturer condition lists; index
 * starts at -1 when absent.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

public class ConditionalSection extends JsonSerializable {
    public Conditions conditions;
    public FirstRunSection section;
    public int index = -1;

    public static class Conditions extends JsonSerializable {
        public List<String> brands;
        public List<String> devices;
        public List<String> locales;
        public List<String> manufacturers;
    }
}
