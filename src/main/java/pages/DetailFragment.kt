package pages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import model.DnsQuery

/**
 * The query log's detail page: the shown query's name, type, server, answer source and answers.
 */
class DetailFragment : Fragment() {
    private var query: DnsQuery? = null

    fun hasQuery(): Boolean = query != null

    fun currentQuery(): DnsQuery? = query

    fun showQuery(query: DnsQuery) {
        this.query = query
        (view as TextView?)?.text = describe(query)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply { query?.let { text = describe(it) } }

    private fun describe(query: DnsQuery): String =
        (listOf(query.name, query.type.name, query.askedServer.orEmpty(), query.responseSource.name) + query.responses)
            .joinToString("\n")
}
