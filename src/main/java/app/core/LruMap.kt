package app.core

// Map that drops its eldest entry once it holds more than maxSize entries.
class LruMap<K, V>(private val maxSize: Int, initialCapacity: Int): LinkedHashMap<K, V>(initialCapacity) {
    /**
     * Checked after each insert, so the map never holds more than maxSize entries.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > maxSize
}
