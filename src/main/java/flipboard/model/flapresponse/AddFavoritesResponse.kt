package flipboard.model.flapresponse

/**
 * When success is false, errorcode tells why; only 1100 counts as hitting the favorites limit.
 */
class AddFavoritesResponse(val success: Boolean, val favorites: FavoritesResponse?,
                           val errorcode: Int) {
    // Error code for the favorites limit being reached
    val maxReached: Boolean get() = errorcode == 1100
}
