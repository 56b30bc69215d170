/*
 * Maps an upload response to its result string, dropping the wrapper.
 */
package flipboard.service

import flipboard.model.FlapObjectResult
import rx.functions.Func1

val ImageUploadResultMapper: Func1<FlapObjectResult<String>, String> = Func1 { response -> response.result }
