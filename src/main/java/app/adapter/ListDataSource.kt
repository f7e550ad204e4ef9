/*
 * A data source over an in-memory list: every item counts as loaded, loadItem returns at once, and
 * reload and release do nothing.
 */
package app.adapter

open class ListDataSource<T>(
    val items: List<T>,
    nonSourcePositions: Collection<Int> = emptyList()
) : PositionMappedDataSource<T>(nonSourcePositions) {

    override fun reload() {
        // nothing to do
    }

    override suspend fun loadItem(position: Int): T = getItem(position)

    override fun getItem(position: Int): T = items[position]

    override fun isItemLoaded(position: Int): Boolean = hasItemAt(position)

    /**
     * Only the upper bound is checked here.
     */
    override fun hasItemAt(position: Int): Boolean = items.size > position

    override fun release() {
        // nothing to release
    }
}
