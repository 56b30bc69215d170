/*
 * Moves the tapped magazine to the front of the grid and asks the server to move it too, without
 * waiting for or checking the reply.
 */
package flipboard.gui.section.component

import android.support.v7.widget.RecyclerView
import flipboard.model.Magazine
import flipboard.service.FlapClient
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo

class MagazineGridPresenterMagazineAdapterOnClickActionMenuInlinedApplyLambda1(val magazine: Magazine, val adapter: MagazineGridPresenter.MagazineAdapter,
                        val position: Int, val holder: RecyclerView.ViewHolder) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        // Taking the item out and inserting it at 0 shifts the items before it down by one:
        // position 3 becomes 0, and old items 0–2 become 1–3.
        adapter.presenter.items.add(0, adapter.presenter.items.removeAt(position))
        adapter.notifyItemMoved(position, 0)
        FlapClient.network.moveMagazine(magazine.magazineTarget, null).subscribeOnIo().subscribe(SubscriberAdapter())
    }
}
