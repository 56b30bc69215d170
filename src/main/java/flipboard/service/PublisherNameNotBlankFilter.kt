package flipboard.service

// Function1 for String -> !it.isBlank()
object PublisherNameNotBlankFilter : Function1<String, Boolean> {
    override fun invoke(p1: String): Boolean {
        // Rejects empty and whitespace-only names, not just empty strings.
        return !p1.isBlank()
    }
}
