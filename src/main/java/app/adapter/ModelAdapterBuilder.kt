/*
 * Builds a RecyclerView adapter whose items come from one or more position-mapped data sources and
 * whose views are made and bound by lambdas set on the builder. Callers fill the properties, often
 * through create or createWithViewHolder, then call build. build checks that the required lambdas
 * are set and wraps them in a CallbackRecyclerAdapter. It also wires each data source's change
 * callbacks to adapter notifications sent through runOnUiThread. Items not yet held by a source
 * are loaded on a coroutine scope and bound afterwards, and a shared counter turns overlapping
 * loads into one started and one finished callback.
 */
package app.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import viewholder.BaseViewHolder

class ModelAdapterBuilder<T : Any, VH : BaseViewHolder> {

    companion object {
        /**
         * The view holder builder here ignores the view type and wraps every view in a
         * PlaceholderViewHolder.
         */
        fun <T : Any> create(
            dataSource: PositionMappedDataSource<T>?,
            block: (ModelAdapterBuilder<T, PlaceholderViewHolder>.() -> Unit)?
        ): ModelAdapterBuilder<T, PlaceholderViewHolder> = createWithViewHolder(
            { view, _ -> PlaceholderViewHolder(view) },
            dataSource,
            block
        )

        fun <T : Any, VH : BaseViewHolder> createWithViewHolder(
            viewHolderBuilder: ((View, Int) -> VH)? = null,
            dataSource: PositionMappedDataSource<T>? = null,
            block: (ModelAdapterBuilder<T, VH>.() -> Unit)?
        ): ModelAdapterBuilder<T, VH> = ModelAdapterBuilder<T, VH>().apply {
            // block runs before the arguments are applied, so a non-null viewHolderBuilder
            // argument replaces one set inside block, and dataSource is appended after any sources
            // block added.
            block?.invoke(this)
            if (viewHolderBuilder != null)
                this.viewHolderBuilder = viewHolderBuilder
            if (dataSource != null)
                this.dataSources += dataSource
        }
    }

    /**
     * This and the other lateinit lambdas must be set before build. build throws
     * IllegalStateException for the first one missing, checking dataSources first.
     */
    lateinit var viewBuilder: (ViewGroup, Int) -> View
    lateinit var getItemCount: () -> Int
    lateinit var viewHolderBuilder: (View, viewType: Int) -> VH
    /**
     * Order matters: the bind lambdas use the first source, in list order, that reports the
     * position as loaded.
     */
    val dataSources = mutableListOf<PositionMappedDataSource<T>>()
    var viewTypeProvider: ((position: Int) -> Int)? = null
    var itemIdProvider: ((position: Int) -> Long)? = null
    var eventListeners: EventListeners<VH>? = null
    lateinit var bindModelView: (holder: VH, position: Int, item: T) -> Unit
    lateinit var bindNonModelView: (holder: VH, position: Int) -> Unit
    /**
     * Optional; bindViewWithPayload does nothing when both payload binders are null.
     */
    var bindModelWithPayload: ((holder: VH, position: Int, item: T, payloads: MutableList<Any>) -> Unit)? =
        null
    var bindNonModelWithPayload: ((holder: VH, position: Int, payloads: MutableList<Any>) -> Unit)? =
        null
    /**
     * Every adapter notification and every deferred bind passes through this, so it must run the
     * given lambda on the UI thread.
     */
    lateinit var runOnUiThread: ((uiRunnable: () -> Unit) -> Unit)
    var onLoadingStarted: (() -> Unit)? = null
    var onLoadingFinished: (() -> Unit)? = null
    /**
     * Counts loads in progress, raised and lowered both by the bind lambdas and by the sources'
     * onCleared and onInvalidated. It is atomic because loads finish on coroutine threads.
     */
    private var loadingCounter = AtomicInteger(0)
    // scope used to load items that aren't available yet
    var scope = GlobalScope

    private fun informLoadingData() {
        // Only the step from 0 to 1 fires onLoadingStarted: two loads started back to back move
        // the counter to 1 and then to 2, and only the first calls it.
        if (loadingCounter.incrementAndGet() == 1) {
            onLoadingStarted?.invoke()
        }
    }

    private fun informLoadingDataFinished() {
        // Only the last load to finish fires onLoadingFinished: going from 2 to 1 stays silent,
        // and going from 1 to 0 calls it.
        if (loadingCounter.decrementAndGet() == 0) {
            onLoadingFinished?.invoke()
        }
    }

    fun build(): RecyclerView.Adapter<VH> {
        if (dataSources.isEmpty())
            throw IllegalStateException("Cannot create Adapter, no DataSource provided.")
        if (!::viewBuilder.isInitialized)
            throw IllegalStateException("Cannot create adapter, viewBuilder isn't set.")
        if (!::getItemCount.isInitialized)
            throw IllegalStateException("Cannot create adapter, itemCount getter isn't set.")
        if (!::bindModelView.isInitialized)
            throw IllegalStateException("Cannot create adapter, view binder for model data isn't set.")
        if (!::bindNonModelView.isInitialized)
            throw IllegalStateException("Cannot create adapter, view binder for non-model data isn't set.")
        if (!::viewHolderBuilder.isInitialized)
            throw IllegalStateException("Cannot create adapter, viewHolderBuilder isn't set.")
        if (!::runOnUiThread.isInitialized)
            throw IllegalStateException("Cannot create adapter, runOnUiThread isn't set.")

        val reloadAll = {
            dataSources.forEach { dataSource ->
                dataSource.reload()
            }
        }

        val releaseAll = {
            dataSources.forEach { dataSource ->
                dataSource.release()
            }
        }

        // The copy keeps the other listeners and replaces onCleanup with one that runs the
        // caller's onCleanup and then reloads every source. The wrapper reads eventListeners when
        // it runs, not at build time. With no listeners, cleanup only reloads.
        val reloadingEventListeners = eventListeners?.copy(
            onCleanup = {
                eventListeners?.onCleanup?.invoke()
                reloadAll()
            }) ?: EventListeners(
            onCleanup = reloadAll
        )

        val adapter = CallbackRecyclerAdapter(
            getItemCount,
            viewBuilder,
            viewHolderBuilder,
            bindView,
            viewTypeProvider,
            itemIdProvider,
            reloadingEventListeners,
            bindViewWithPayload,
            releaseAll
        )

        // inform RecyclerView

        val rangeInserted = { positionStart: Int, itemCount: Int ->
            runOnUiThread {
                adapter.notifyItemRangeInserted(positionStart, itemCount)
            }
            Unit
        }

        // Each notify lambda ends in Unit so that its type stays (Int, Int) -> Unit or () -> Unit
        // whatever runOnUiThread returns.
        val dsRangeChanged = { positionStart: Int, itemCount: Int ->
            runOnUiThread {
                adapter.notifyItemRangeChanged(positionStart, itemCount)
            }
            Unit
        }

        val changed = {
            runOnUiThread {
                adapter.notifyDataSetChanged()
            }
            Unit
        }

        // A single callback is shared by all sources; it turns list insert, remove, move and
        // change events into the matching adapter notifications.
        val dataSourceDataUpdate = AdapterListUpdateCallback(adapter)

        dataSources.forEach { dataSource ->
            dataSource.let {
                it.onChanged = changed
                it.onItemRangeInserted = rangeInserted
                it.onItemRangeChanged = dsRangeChanged
                // A source's clear counts as a load start and its invalidation as the finish, so
                // they share the counter with bind-time loads.
                it.onCleared = ::informLoadingData
                it.onInvalidated = ::informLoadingDataFinished

                // Sources receive the scope held at build time, while the bind lambdas read scope
                // each time they run.
                it.scope = scope
                // forward list updates to the adapter
                it.updateCallback = dataSourceDataUpdate
            }
        }

        return adapter
    }


    /**
     * Trace with two sources: if the first reports the mapped position as not loaded and the
     * second reports it loaded, the second is used. If none does, or the mapped position is
     * negative, the non-model binder runs. A source that has the item binds it at once; otherwise
     * the item is loaded.
     */
    private val bindView: (holder: VH, position: Int) -> Unit = { holder, position ->
        val dataSource = dataSources.firstOrNull { dataSource ->
            val sourcePosition = dataSource.toSourcePosition(position)
            dataSource.isItemLoaded(sourcePosition)
        }

        if (dataSource != null) {
            val sourcePos = dataSource.toSourcePosition(position)
            if (sourcePos >= 0) {
                if (dataSource.hasItemAt(sourcePos)) {
                    bindModelView(holder, position, dataSource.getItem(sourcePos))
                } else {
                    informLoadingData()
                    // The item isn't available yet, so it is loaded on scope. The loading
                    // counter is raised before the launch so the started callback fires before the
                    // load can finish.
                    scope.launch {
                        // The load runs on a coroutine of scope; the bind goes through
                        // runOnUiThread, and only if the holder still shows this position.
                        try {
                            // If loadItem throws, nothing is bound, and the finally block still
                            // lowers the counter so the finished callback can fire.
                            val item = dataSource.loadItem(sourcePos)
                            runOnUiThread { if (holder.bindingAdapterPosition == position) bindModelView(holder, position, item) }
                        } finally {
                            informLoadingDataFinished()
                        }
                    }
                }
            } else {
                bindNonModelView(holder, position)
            }
        } else {
            bindNonModelView(holder, position)
        }
    }

    /**
     * Mirrors bindView for partial rebinds. When a source is found but bindModelWithPayload is
     * null, nothing is bound; the non-model payload binder runs only when no source matched or the
     * mapped position is negative.
     */
    private val bindViewWithPayload: (holder: VH, position: Int, payloads: MutableList<Any>) -> Unit =
        { holder, position, payload ->
            if (bindModelWithPayload != null || bindNonModelWithPayload != null) {
                val dataSource = dataSources.firstOrNull { dataSource ->
                    val sourcePosition = dataSource.toSourcePosition(position)
                    dataSource.isItemLoaded(sourcePosition)
                }

                if (dataSource != null && bindModelWithPayload != null) {
                    val sourcePos = dataSource.toSourcePosition(position)
                    if (sourcePos >= 0) {
                        // Maps the position again; the result equals sourcePos.
                        if (dataSource.hasItemAt(dataSource.toSourcePosition(position))) {
                            bindModelWithPayload!!.invoke(
                                holder,
                                position,
                                dataSource.getItem(sourcePos),
                                payload
                            )
                        } else {
                            informLoadingData()
                            // Same load path as bindView: the counter is raised before the launch
                            // and lowered in finally, and the bind is skipped if the holder now
                            // shows another position.
                            scope.launch {
                                try {
                                    val item = dataSource.loadItem(sourcePos)
                                    runOnUiThread {
                                        if (holder.bindingAdapterPosition == position) bindModelWithPayload!!.invoke(
                                            holder,
                                            position,
                                            item,
                                            payload
                                        )
                                    }
                                } finally {
                                    informLoadingDataFinished()
                                }
                            }

                        }
                    } else {
                        // A negative mapped position falls back to the non-model payload binder,
                        // if one is set.
                        bindNonModelWithPayload?.invoke(holder, position, payload)
                    }
                } else if (dataSource == null && bindNonModelWithPayload != null) {
                    bindNonModelWithPayload!!.invoke(holder, position, payload)
                }
            }
        }

}
