package app.adapter

/**
 * The adapter hooks that [ModelAdapterBuilder] takes; the same set as [EventListeners].
 */
typealias LoadingConfig<VH> = EventListeners<VH>
