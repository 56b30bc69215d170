/*
 * Rx filter that passes only text with a non-whitespace character.
 */
package flipboard.create_magazine

import rx.functions.Func1

internal object NonBlankTextFilter : Func1<Any, Boolean> {
    override fun call(s: Any): Boolean {
        return !(s as CharSequence).isBlank()
    }
}
