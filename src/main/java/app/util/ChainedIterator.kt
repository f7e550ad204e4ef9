package app.util

import java.util.NoSuchElementException

/**
 * Walks the given iterators in list order, yielding every element of one before moving to the
 * next.
 */
class ChainedIterator<T>(private val iterators: List<Iterator<T>>) : Iterator<T> {

    constructor(vararg iterators: Iterator<T>) : this(iterators.toList())

    /**
     * Position of the current iterator. It only grows, and only hasNext advances it.
     */
    private var index = 0

    // Moves on to the following iterator once the current one is exhausted.
    override fun hasNext(): Boolean =
        (iterators.size > index && iterators[index].hasNext()) || (iterators.size > ++index && hasNext())

    /**
     * Calls hasNext first so that index points at an iterator that still has an element.
     */
    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        return iterators[index].next()
    }
}
