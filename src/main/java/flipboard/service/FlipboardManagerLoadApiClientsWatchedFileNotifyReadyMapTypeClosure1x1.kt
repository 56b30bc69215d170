package flipboard.service

import flipboard.json.TypeDescriptor

class FlipboardManagerLoadApiClientsWatchedFileNotifyReadyMapTypeClosure1x1 : TypeDescriptor<Map<String, Any>>()
