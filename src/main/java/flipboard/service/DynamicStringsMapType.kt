/*
 * Names the read-only Map<String, *> type through a TypeDescriptor subclass.
 */
package flipboard.service

import flipboard.json.TypeDescriptor

class DynamicStringsMapType : TypeDescriptor<Map<String, *>>()
