/*
 * Empty subclass that fixes the type argument Map<String, Any> for JSON decoding.
 */
package flipboard.service

import flipboard.json.TypeDescriptor

class ApiClientsMapType : TypeDescriptor<Map<String, Any>>()
