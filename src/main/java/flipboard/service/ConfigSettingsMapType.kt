/*
 * Names the MutableMap<String, Any> type through a TypeDescriptor subclass.
 */
package flipboard.service

import flipboard.json.TypeDescriptor

class ConfigSettingsMapType : TypeDescriptor<MutableMap<String, Any>>()
