package app.adapter

import android.os.Handler
import android.os.Looper
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.LiveListAdapter
import com.renritix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModelAdapterBuilderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Held at RESUMED so LiveData observers are active at once.
     */
    private val owner = object : LifecycleOwner {
        private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }
    /**
     * Records the thread of every bind, which the second test checks.
     */
    private val boundOn = mutableListOf<Thread>()

    private fun list(source: PositionMappedDataSource<String>, count: () -> Int) = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        // With no animator, changed and removed rows are not kept as extra children, so rows()
        // reads only the final layout.
        itemAnimator = null
        adapter = ModelAdapterBuilder.create(source) {
            viewBuilder = { _, _ -> TextView(context) }
            getItemCount = count
            bindModelView = { holder, _, item -> boundOn += Thread.currentThread(); (holder.itemView as TextView).text = item }
            bindNonModelView = { _, _ -> }
            // Posts to the main looper, and rows() idles that looper to run them.
            runOnUiThread = { Handler(Looper.getMainLooper()).post(it) }
        }.build()
    }

    private fun RecyclerView.rows(): List<String> {
        // Runs posted LiveData updates and binds before measuring.
        shadowOf(Looper.getMainLooper()).idle()
        // 100 by 1000 pixels, tall enough to lay out every row.
        measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY))
        layout(0, 0, 100, 1000)
        // Rows come back in top-to-bottom layout order.
        return (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun reversedLiveListShowsAChangedItemInItsRowAndADeletedItemGone() {
        val data = MutableLiveData(listOf("a", "b", "c"))
        // With reverse set, the last item is shown first.
        val source = LiveListAdapter(owner, data, reverse = true)
        val rows = list(source, source::size)
        assertEquals(listOf("c", "b", "a"), rows.rows())

        // Changing the last item from c to x must update row 0 of the reversed list.
        data.value = listOf("a", "b", "x")
        assertEquals(listOf("x", "b", "a"), rows.rows())

        // Dropping an item leaves two rows, with x still on top.
        data.value = listOf("a", "x")
        assertEquals(listOf("x", "a"), rows.rows())
    }

    @Test
    fun itemLoadedLaterIsBoundOnTheUiThread() {
        val source = object : ListDataSource<String>(listOf("late")) {
            // Reports no item at first bind while marking it loaded, the later-loaded case this
            // test covers.
            override fun hasItemAt(position: Int) = false
            override fun isItemLoaded(position: Int) = true
        }
        val rows = list(source) { 1 }
        // waitFor repeats until it gets non-null, and an empty row counts as not yet bound.
        assertEquals("late", waitFor { rows.rows().single().ifEmpty { null } })
        // Exactly one bind, made on the test's main thread.
        assertEquals(listOf(Thread.currentThread()), boundOn)
    }
}
