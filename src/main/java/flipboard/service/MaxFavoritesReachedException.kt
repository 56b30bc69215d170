/*
 * An IllegalStateException subtype created without a message or cause.
 */
package flipboard.service

class MaxFavoritesReachedException : IllegalStateException()
