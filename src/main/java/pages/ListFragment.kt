package pages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import app.querylog.QueryLogFragment
import com.renritix.database.AppDatabase
import model.DnsQuery

/**
 * The query log's list page: every logged query, or those whose name holds the search text. A tap
 * shows the query on the detail page.
 */
class ListFragment : Fragment(), SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Lazy because requireContext fails before the fragment is attached.
     */
    private val dao by lazy { AppDatabase.getDatabase(requireContext()).getDnsQueryDao() }
    /**
     * Kept in step with the adapter rows, so a tapped position picks the matching query.
     */
    private var queries: List<DnsQuery> = emptyList()
    private var shown: LiveData<List<DnsQuery>>? = null
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1)
        return ListView(requireContext()).also { list ->
            list.adapter = adapter
            list.setOnItemClickListener { _, _, position, _ ->
                (parentFragment as QueryLogFragment).setQuery(queries[position], true)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        show(dao.getAllQueries())
    }

    private fun show(liveData: LiveData<List<DnsQuery>>) {
        // The old LiveData loses its observer, so only the latest search feeds the list.
        shown?.removeObservers(viewLifecycleOwner)
        shown = liveData
        liveData.observe(viewLifecycleOwner) { list ->
            queries = list
            adapter.clear()
            // Titles are added in the same order as queries, which keeps positions aligned.
            adapter.addAll(list.map { it.title() })
        }
    }

    /**
     * Submitting runs the same search as typing.
     */
    override fun onQueryTextSubmit(query: String?): Boolean = onQueryTextChange(query)

    override fun onQueryTextChange(newText: String?): Boolean {
        // Null or empty text shows every query.
        show(if (newText.isNullOrEmpty()) dao.getAllQueries() else dao.getQueryWhereNameMatch(newText))
        return true
    }

    override fun onClose(): Boolean {
        show(dao.getAllQueries())
        // Returning false lets SearchView do its default close: clearing the text and collapsing.
        return false
    }

    /** The list has no inner page to go back from. */
    fun onBackPressed(): Boolean = false
}
