package app.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import viewholder.BaseViewHolder

/**
 * A [RecyclerView.Adapter] implementation whose behavior is defined by lambda functions (callbacks).
 *
 * @param getItemCount A lambda function that returns the total number of items in the data set.
 * @param viewBuilder A lambda function to inflate the view for a ViewHolder.
 * @param viewHolderBuilder A lambda function to create the ViewHolder.
 * @param bindView A lambda function to bind the data to the ViewHolder.
 * @param getViewType A lambda function to provide the view type for an item. Falls back to [RecyclerView.Adapter.getItemViewType].
 * @param getItemId A lambda function to provide a stable ID for an item. Falls back to [RecyclerView.Adapter.getItemId].
 * @param eventListeners An optional [EventListeners] object for handling various adapter and view lifecycle events.
 * @param bindViewWithPayload An optional lambda for partial binding using payloads.
 * @param adapterAttachedSingleCallback An optional callback invoked once, the first time the adapter is attached to a RecyclerView.
 */
class CallbackRecyclerAdapter<VH : BaseViewHolder>(
    val getItemCount: () -> Int,
    val viewBuilder: (ViewGroup, Int) -> View,
    val viewHolderBuilder: (View, Int) -> VH,
    val bindView: (VH, Int) -> Unit,
    val getViewType: ((Int) -> Int)?,
    val getItemId: ((Int) -> Long)?,
    val eventListeners: EventListeners<VH>?,
    val bindViewWithPayload: ((VH, Int, MutableList<Any>) -> Unit)?,
    var adapterAttachedSingleCallback: (() -> Unit)? = null,
) : RecyclerView.Adapter<VH>() {

    override fun getItemCount() = getItemCount.invoke()

    /**
     * Without a lambda the base returns RecyclerView.NO_ID, so stable IDs need getItemId.
     */
    override fun getItemId(position: Int) =
        getItemId?.invoke(position) ?: super.getItemId(position)

    /**
     * Without a lambda every item gets view type 0.
     */
    override fun getItemViewType(position: Int) =
        getViewType?.invoke(position) ?: super.getItemViewType(position)

    /**
     * The same viewType goes to both builders, so the holder can match the view built for it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        viewHolderBuilder.invoke(viewBuilder.invoke(parent, viewType), viewType)

    override fun onBindViewHolder(holder: VH, position: Int) {
        bindView.invoke(holder, position)
        eventListeners?.onViewHolderBound?.invoke(holder, position)
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // The base method forwards to the two-argument onBindViewHolder, so bindView and
        // onViewHolderBound run on every bind, payloads or not; the payload lambda then runs after
        // the full bind.
        super.onBindViewHolder(holder, position, payloads)
        bindViewWithPayload?.invoke(holder, position, payloads)
        eventListeners?.onViewHolderBoundWithPayload?.invoke(holder, position, payloads)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // invoke returns Unit, which is non-null, so super runs only when no listener is set,
        // never in addition to it.
        eventListeners?.onAttachedToRecyclerView?.invoke(recyclerView) ?: super.onAttachedToRecyclerView(recyclerView)
        // The single callback runs only on the first attach.
        adapterAttachedSingleCallback?.invoke()
        // Cleared after the call, so later attaches skip it; if the callback throws, it stays set
        // and runs again on the next attach.
        adapterAttachedSingleCallback = null
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        eventListeners?.onDetachedFromRecyclerView?.invoke(recyclerView) ?: super.onDetachedFromRecyclerView(recyclerView)
    }

    fun onCleanup() {
        eventListeners?.onCleanup?.invoke()
    }

    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        // super registers first, so the listener sees an observer already attached.
        super.registerAdapterDataObserver(observer)
        eventListeners?.onAdapterDataObserverRegistered?.invoke(observer)
    }

    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        // super unregisters first, so the listener sees the observer already removed.
        super.unregisterAdapterDataObserver(observer)
        eventListeners?.onAdapterDataObserverUnregistered?.invoke(observer)
    }

    override fun onViewRecycled(holder: VH) {
        // As with attach, a set listener replaces the base call.
        eventListeners?.onViewRecycled?.invoke(holder) ?: super.onViewRecycled(holder)
    }

    override fun onViewAttachedToWindow(holder: VH) {
        eventListeners?.onViewAttachedToWindow?.invoke(holder) ?: super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: VH) {
        eventListeners?.onViewDetachedFromWindow?.invoke(holder) ?: super.onViewDetachedFromWindow(holder)
    }

    /**
     * The listener's Boolean becomes the result; super decides only when no listener is set.
     */
    override fun onFailedToRecycleView(holder: VH) =
        eventListeners?.onFailedToRecycleView?.invoke(holder) ?: super.onFailedToRecycleView(holder)
}
