/*
 * Holds optional callbacks for adapter and view holder lifecycle events, each null by default so a
 * caller sets only the ones it needs. Because it is a data class, variants can be made with
 * copy(), and AdapterBuilder.build() hands the adapter a copy.
 */
package app.adapter

import androidx.recyclerview.widget.RecyclerView
import viewholder.BaseViewHolder

data class EventListeners<VH: BaseViewHolder>(
    val onCleanup: (() -> Unit)? = null,
    val onAttachedToRecyclerView: ((RecyclerView) -> Unit)? = null,
    val onDetachedFromRecyclerView: ((RecyclerView) -> Unit)? = null,
    val onViewAttachedToWindow: ((viewHolder: VH) -> Unit)? = null,
    val onViewDetachedFromWindow: ((viewHolder: VH) -> Unit)? = null,
    val onFailedToRecycleView: ((viewHolder: VH) -> Boolean)? = null,
    val onViewRecycled: ((viewHolder: VH) -> Unit)? = null,
    val onStableIdsSet: ((hasStableIds: Boolean) -> Unit)? = null,
    val onAdapterDataObserverRegistered: ((observer: RecyclerView.AdapterDataObserver) -> Unit)? = null,
    val onAdapterDataObserverUnregistered: ((observer: RecyclerView.AdapterDataObserver) -> Unit)? = null,
    val onViewHolderBound: ((viewHolder: VH, position: Int) -> Unit)? = null,
    val onViewHolderBoundWithPayload: ((viewHolder: VH, position: Int, payloads: MutableList<Any>) -> Unit)? = null
)
