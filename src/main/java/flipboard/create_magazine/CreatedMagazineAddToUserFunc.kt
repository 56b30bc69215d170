/*
 * Rx step run on a newly created magazine: logs its usage, adds it to the current user, then
 * returns an observable of that same magazine. When the activity asked for a result, the magazine
 * is first saved as a favorite section.
 */
package flipboard.create_magazine

import flipboard.io.UserDataCache
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipboardUtil

import rx.Observable
import rx.functions.Func1

internal class CreatedMagazineAddToUserFunc(private val activity: CreateCustomMagazineActivity) : Func1<Magazine, Observable<Magazine>> {
    override fun call(o: Magazine): Observable<Magazine> {
        val magazine = o
        FlipboardUtil.trackMagazineUsage(magazine, "magazine_create")
        FlipboardManager.user.addMagazine(magazine)
        val observable: Observable<Magazine>
        if (activity.resultRequested) {
            // map swaps the favorites result for the magazine, and the section is private exactly
            // when the magazine's visibility is privateMagazine.
            observable = UserDataCache.addFavorites(Section(magazine.remoteid, Section.defaultSectionType,
                    magazine.title, "flipboard", null,
                    magazine.magazineVisibility == Section.MagazineVisibility.privateMagazine), "magazine_creation").map { magazine }
        } else {
            observable = Observable.just(magazine)
        }
        return observable
    }
}
