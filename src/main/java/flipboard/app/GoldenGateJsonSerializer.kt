/*
 * Implements the GoldenGate JsonSerializer by passing each value, or each string and target class,
 * straight to JsonSerializationWrapper.
 */
package flipboard.app

import com.flipboard.goldengate.JsonSerializer
import flipboard.json.JsonSerializationWrapper

class GoldenGateJsonSerializer internal constructor() : JsonSerializer {
    override fun <T> toJson(o: T): String {
        return JsonSerializationWrapper.toJson(o)
    }

    override fun <T> fromJson(s: String, tClass: Class<T>): T {
        return JsonSerializationWrapper.fromJson(s, tClass)
    }
}
