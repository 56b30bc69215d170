/*
 * Carries a Magazine, which may be null, in a FlapObjectResult typed with Any.
 */
package flipboard.create_magazine

import flipboard.model.FlapObjectResult
import flipboard.model.Magazine

class CreateMagazineResponse(val magazine: Magazine?) : FlapObjectResult<Any>()
