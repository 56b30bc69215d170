package flipboard.service

import flipboard.model.FlapObjectResult

val FlapClientUploadImageClosure2 = FlapObjectResult::result
