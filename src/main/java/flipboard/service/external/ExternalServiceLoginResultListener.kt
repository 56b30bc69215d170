package flipboard.service.external

/**
 * Listener for the results of logging into external services.
 */
interface ExternalServiceLoginResultListener {

    fun onLoginResult(service: String, result: String)

    fun onLoginResult(service: String, result: String, message: String)
}
