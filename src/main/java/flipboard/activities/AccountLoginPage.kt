package flipboard.activities

/**
 * The pages of the Flipboard sign-in and sign-up screens: [index] is the page's child in the screen's view flipper,
 * [usageName] names the page in usage events.
 */
enum class AccountLoginPage(val index: Int, val usageName: String) {
    /** The buttons that choose how to sign in: email, phone, or another service. */
    BUTTONS(0, "buttons"),

    /** Email (or user name) and password. */
    EMAIL_INPUT(1, "email_input"),

    /** The new account's name, user name and picture. */
    DETAILS_INPUT(2, "details_input")
}
