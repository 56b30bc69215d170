package flipboard.service.external

/**
 * Listener for the results of logging into external services.
 */
interface ExternalServiceLoginResultListener {

    /** The login to [service] failed or was cancelled; [message] says why, when that is known. */
    fun onLoginResult(service: String, message: String?)

    /** The login to [service] succeeded with [token] (and a [refreshToken] for services that give one). */
    fun onLoginResult(service: String, token: String, refreshToken: String?)
}
