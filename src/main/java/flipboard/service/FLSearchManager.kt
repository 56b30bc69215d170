/*
 * Starts remote searches through the shared flap client and builds searchable items from sections,
 * magazines and accounts. Each search call records its query and type on the manager, then submits
 * a request carrying the user, observer, an optional max id and a timestamp. The nested item type
 * copies identifying fields into a search result and keeps a lower-cased copy of the title. A
 * callback interface takes result lists with a set of remote ids, and a nullable list field holds
 * local items.
 */
package flipboard.service

import flipboard.model.Magazine
import flipboard.model.SearchResultItem

/**
 * Handles remote searching and holds the locally searchable items.
 */

open class FLSearchManager {
    @JvmField
    var query: String? = null
    @JvmField
    var searchType: Flap.SearchType? = null

    /**
     * Sets query and searchType before anything else, so they reflect the latest call even if
     * building or submitting the request throws.
     */
    fun search(query: String?, searchType: Flap.SearchType?,
               searchObserver: Flap.SearchObserver?, maxID: String?) {

        this.query = query
        this.searchType = searchType

        val flapClient = FlipboardManager.instance.flapClient
        val user = FlipboardManager.instance.user

        val request = flapClient.SearchRequest(user)
        request.query = query
        request.searchType = searchType
        request.observer = searchObserver
        // A null maxID leaves whatever maxID the request already has.
        if (maxID != null) {
            request.maxID = maxID
        }

        // Wall-clock milliseconds, taken just before submit.
        request.timestamp = System.currentTimeMillis()

        request.submit()
    }

    open class LocalSearchableItem : SearchResultItem {

        lateinit var lowerCaseTitle: String

        constructor(section: Section) {
            remoteid = section.tocSection.remoteid
            title = section.displayTitle
            imageURL = section.tocSection.imageUrl

            val tocSection = section.tocSection

            // Checks run in order, so a section that is both topic and magazine is classed as
            // topic; anything else falls to source.
            feedType = when {
                section.isTopic -> FEED_TYPE_TOPIC
                section.isMagazine -> FEED_TYPE_MAGAZINE
                section.isProfile -> FEED_TYPE_PROFILE
                else -> FEED_TYPE_SOURCE
            }

            if (tocSection != null) {
                // Description gets the account name only when the service equals the remote id,
                // the service is an account service and the user has an account for the content
                // service name.
                if (section.tocSection.service == section.tocSection.remoteid && Section.getServices().isAccountService(section.tocSection.service)) {
                    val account = FlipboardManager.instance.user.getAccountForService(section.contentServiceName)
                    if (account != null) {
                        description = account.name
                    }
                }

                imageURL = tocSection.imageUrl
                // When tocSection is null, service keeps its inherited value.
                service = tocSection.service
            }

            val sb = StringBuilder()
            if (title != null) {
                sb.append(title)
            }
            // A null title gives an empty string; a title "News" gives "news", lowercased with the
            // default locale.
            lowerCaseTitle = sb.toString().toLowerCase()
        }

        constructor(magazine: Magazine) {
            remoteid = magazine.remoteid
            title = magazine.title
            imageURL = magazine.imageURL
            description = magazine.description
            // Magazines always get the magazine feed type, and service is left unset.
            feedType = FEED_TYPE_MAGAZINE

            val sb = StringBuilder()
            if (title != null) {
                sb.append(title)
            }
            lowerCaseTitle = sb.toString().toLowerCase()
        }

        constructor(account: Account) {
            val service = account.userService
            if ("flipboard" == account.service) {
                // For Flipboard accounts the remote id of the profile section is used
                // instead of the remote id of the service.
                remoteid = service.profileSection.remoteid
            } else {
                remoteid = service.remoteid
            }
            title = account.name
            description = account.userService.screenname
            imageURL = service.getProfileImage()
            feedType = FEED_TYPE_PROFILE

            val sb = StringBuilder()
            if (title != null) {
                sb.append(title)
            }
            // The local val service shadows the inherited property, so this.service is needed to
            // assign the name.
            service.name.let { this.service = it }
            lowerCaseTitle = sb.toString().toLowerCase()
        }
    }

    /**
     * Callback taking a result list and a HashSet of remote id strings.
     */
    interface LocalSearchObserver {
        fun onResults(items: List<SearchResultItem>, remoteids: HashSet<String>)
    }

    /**
     * Starts null, so readers must check before use.
     */
    @JvmField
    var localItems: MutableList<LocalSearchableItem>? = null

    companion object {

        @JvmStatic
        fun isNotBlank(s: String?): Boolean {
            // Trims characters at or below space, so "  " gives false and " a " gives true.
            return s != null && s.trim { it <= ' ' }.length > 0
        }
    }
}
