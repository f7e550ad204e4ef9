/*
 * Collects the callbacks for a RecyclerView adapter and turns them into a CallbackRecyclerAdapter.
 * Four lateinit callbacks are required before build(): item count, view creation, view holder
 * creation and binding. The payload binder, view type, item id and event listeners are optional
 * and pass through as null. create() runs the configure block first and then applies the
 * viewHolderBuilder argument.
 */
package app.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import viewholder.BaseViewHolder

class AdapterBuilder<VH: BaseViewHolder> {

    lateinit var getItemCount: () -> Int
    lateinit var viewBuilder: (parent: ViewGroup, viewType: Int) -> View
    lateinit var viewHolderBuilder: (view: View, viewType: Int) -> VH
    lateinit var bindView: (VH, Int) -> Unit
    /**
     * Optional hooks; each stays null unless assigned and is handed to the adapter unchanged.
     */
    var bindViewWithPayloads: ((VH, Int, List<Any>) -> Unit)? = null
    var itemViewType: ((itemIndex: Int) -> Int)? = null
    var itemId: ((itemIndex: Int) -> Long)? = null
    var eventListeners: EventListeners<VH>? = null

    /**
     * The checks run in a fixed order, so when several callbacks are missing the exception names
     * only the first one, starting with viewBuilder.
     */
    fun build(): RecyclerView.Adapter<VH> {
        if (!::viewBuilder.isInitialized) {
            throw IllegalStateException("Cannot create adapter, viewBuilder isn't set.")
        }
        if (!::getItemCount.isInitialized) {
            throw IllegalStateException("Cannot create adapter, itemCount getter isn't set.")
        }
        if (!::bindView.isInitialized) {
            throw IllegalStateException("Cannot create adapter, view binder isn't set.")
        }
        if (!::viewHolderBuilder.isInitialized) {
            throw IllegalStateException("Cannot create adapter, viewHolderBuilder isn't set.")
        }

        // The event listeners are passed as a copy(): a new instance holding the same lambda
        // references.
        return CallbackRecyclerAdapter(
            getItemCount = getItemCount,
            viewBuilder = viewBuilder,
            viewHolderBuilder = viewHolderBuilder,
            bindView = bindView,
            getViewType = itemViewType,
            getItemId = itemId,
            eventListeners = eventListeners?.copy(),
            bindViewWithPayload = bindViewWithPayloads
        )
    }

    companion object {
        fun <VH: BaseViewHolder> create(
            viewHolderBuilder: ((view: View, viewType: Int) -> VH)? = null,
            configure: (AdapterBuilder<VH>.() -> Unit)?
        ): AdapterBuilder<VH> {
            val instance = AdapterBuilder<VH>()
            // The configure block runs before the argument is applied, so a non-null
            // viewHolderBuilder argument replaces one set inside the block.
            configure?.invoke(instance)
            if (viewHolderBuilder != null) {
                instance.viewHolderBuilder = viewHolderBuilder
            }
            return instance
        }
    }
}
