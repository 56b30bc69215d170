/*
 * Keeps the user's favorite sections in a memory-backed disk cache stamped with a version number,
 * and asks the server only when the cached copy is missing, unreadable or older than the stored
 * version. The favorites observable loads the cached list or falls back to the network. It then
 * turns each TocSection into a shared Section, marks it loaded and posts a FavoriteEvent when the
 * data came from the server. Add, remove and move calls send the current version to the server,
 * then drop the cached entry and rerun the favorites load. favoriteSections grows with every
 * Section a load produces until it is cleared or trimmed by a removal.
 */
package flipboard.io

import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.json.TypeDescriptor
import flipboard.toolbox.rx.RxBus
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import rx.Observable

object UserDataCache {

	sealed class UserDataCacheEvent {
		class FavoriteEvent(val sectionList: List<Section>) : UserDataCacheEvent()

		class MagazineAddedEvent(@JvmField val remoteId: String) : UserDataCacheEvent()
		class BoardAddedEvent(val remoteId: String) : UserDataCacheEvent()
	}

	@JvmField
	var eventBus = RxBus<UserDataCacheEvent>()

	var favoriteSections = setOf<Section>()

    /**
     * Reads 0 when nothing is saved; both getter and setter go straight to userPersister, so there
     * is no in-memory field to keep in sync.
     */
    var version: Int
        get() {
            return userPersister.load(versionKey, Int::class.java)
                    ?: 0
        }
        set(version) {
            userPersister.save(versionKey, version)
        }

    fun getCachedValues() = userPersister.loadAll()

	val favorites: Observable<List<Section>>
		get() {
			// Captured by the lambdas below and created fresh on each getter call, so the final
			// doOnNext knows whether this particular run reached the network.
			var serverLoaded = false
			if (FlipboardManager.user.isLoggedIn) {

				return Observable.fromCallable {
					val type = object : TypeDescriptor<FavoritesWithVersion>() {}.type
					try {
						val loadedValue = userPersister.load(favoritesKey, type) as FavoritesWithVersion?
						// Fails into the catch below if a cached entry is not a TocSection
						loadedValue?.value?.forEach { it as TocSection }
						return@fromCallable loadedValue
					} catch (e: Exception) {
						e.printStackTrace()
						// Any load or cast failure counts as no cache, which sends the flatMap
						// below to the network.
						return@fromCallable null
					}

				}
						.subscribeOnIo()
						.flatMap { loadedValue ->
							if (loadedValue != null && loadedValue.value != null && loadedValue.version >= version) {
								// The cache is used only when its version is at least the stored
								// one; for example, cached 5 with stored 5 uses the cache, while
								// cached 4 with stored 5 refetches.
								Observable.just(loadedValue.value)
							} else {
								FlapClient.network.getFavorites(version)
										.doOnNext { result ->
											if (result.results != null) {
												userPersister.save(favoritesKey, FavoritesWithVersion(result.results, result.version))
												// The version advances only when results arrive, but
												// serverLoaded is set either way, so the event still
												// fires with the old cached list as fallback.
												version = result.version
											}
											serverLoaded = true
										}
										.map { newResult ->
											newResult.results ?: loadedValue?.value ?: listOf<TocSection>()
										}
							}
						}
						.map { tocSectionList ->
							tocSectionList
									.map { tocSection ->

										val sb = FlipboardManager.user.getSidebarItemByRemoteid(tocSection.remoteid) ?: favoriteSections.firstOrNull{ it.tocSection.remoteid == tocSection.remoteid} ?: Section(tocSection)

										// Reuses a sidebar item or an earlier Section with the
										// same remoteid, so callers share one instance per
										// section.
										favoriteSections = favoriteSections.plus(sb)
										sb
									}
						}
						.doOnNext { sections ->
							sections.forEach { section ->
								section.loaded = true
							}
							// Cache hits post nothing, so listeners are notified only of server
							// data.
							if (serverLoaded) {
								eventBus.post(UserDataCacheEvent.FavoriteEvent(sections))
							}
						}
			} else {
				// Logged-out users get an empty list without the cache being read.
				return Observable.just(emptyList())
			}
		}


	fun reloadFavorites(): Observable<List<Section>> {
		// With the entry gone, the next load sees null and must go to the server.
		userPersister.remove(favoritesKey)
		return favorites
	}

	fun clearCache() {
		userPersister.clear()
		favoriteSections = setOf()
	}

	fun addFavorites(sectionToAdd: Section, from: String): Observable<List<Section>> {
		logSectionAction(sectionToAdd, EventAction.favorite, from)
		return FlapClient.network.addFavorite(version, sectionToAdd.tocSection.remoteid, sectionToAdd.displayTitle, sectionToAdd.tocSection.imageUrl)
				.subscribeOnIo()
				.doOnNext {
					// On failure the server may return its current favorites; saving them and
					// their version lets the next request send an up-to-date version.
					if (!it.success) {
						if (it.favorites != null) {
							userPersister.save(favoritesKey, FavoritesWithVersion(it.favorites.results ?: emptyList(), it.favorites.version))
							version = it.favorites.version
						}
						// Throwing inside doOnNext becomes onError, so reloadFavorites is skipped.
						throw if (it.maxReached) {
							MaxFavoritesReachedException()
						} else {
							IllegalStateException()
						}
					}
				}
				.flatMap {
					reloadFavorites()
				}
	}

	private fun logSectionAction(section: Section, action: UsageEvent.EventAction, from: String) {
		val event = UsageEvent.create(action, EventCategory.section)
		event[UsageEvent.CommonEventData.section_id] = section.tocSection.remoteid
		event[UsageEvent.CommonEventData.nav_from] = from
		event[UsageEvent.CommonEventData.type] = section.tocSection.feedType
		if (section.unreadCount > 0) {
			// Unread count is attached only when positive.
			event[UsageEvent.CommonEventData.ad_id] = section.unreadCount
		}
		event[UsageEvent.CommonEventData.ad_type] = section.title
		event[UsageEvent.CommonEventData.referring_section_id] = section.description
		event.submit()
	}

	fun removeFavorites(sectionsToRemove: Iterable<Section>, from: String): Observable<List<Section>> {
		sectionsToRemove.forEach {
			logSectionAction(it, EventAction.unfavorite, from)
		}
		return FlapClient.network.removeFavorites(version, sectionsToRemove.map { it.tocSection.remoteid })
				.subscribeOnIo()
				.doOnNext {
					if (it.success) {
						// The local set is trimmed only on success, but the reload runs either
						// way.
						favoriteSections = favoriteSections.minus(sectionsToRemove)
					}
				}
				.flatMap {
					reloadFavorites()
				}
	}

	fun moveFavorite(fromIndex: Int, toIndex: Int): Observable<List<Section>> {
		return FlapClient.network.moveFavorite(version, fromIndex, toIndex)
				.subscribeOnIo()
				.flatMap {
					reloadFavorites()
				}

	}

	fun checkFavoritesOnServer() {
		FlapClient.network.getFavorites(version)
				.subscribeOnIo()
				.doOnNext { newResult ->
					if (newResult.results != null) {
						userPersister.save(favoritesKey, FavoritesWithVersion(newResult.results, newResult.version))
						version = newResult.version
						// After the save, the cached version equals the stored one, so this load
						// stays local and posts no event itself; the event is posted here instead.
						favorites.doOnNext { result ->
							eventBus.post(UserDataCacheEvent.FavoriteEvent(result))
						}.subscribe(SubscriberAdapter())
					}
				}.subscribe(SubscriberAdapter())
	}

	@JvmStatic
	fun findSectionById(sectionId: String): Section? {
		// Searches only Sections produced by earlier favorites loads.
		return favoriteSections.firstOrNull { it.matchesRemoteId(sectionId) }
	}

	fun containsSection(section: Section): Boolean {
		return favoriteSections.any { it.isSameSection(section) }
	}


}
