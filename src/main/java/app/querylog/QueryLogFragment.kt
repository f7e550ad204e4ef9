/*
 * Shows a pager with a list page and, once a query has been shown, a second detail page whose tab
 * carries that query's title. onViewCreated creates both child fragments and installs the adapter.
 * setQuery feeds queries to the detail page. The options menu routes search text and close events
 * to the list fragment. Both fragment fields are lateinit and assigned only in onViewCreated, so
 * other members need that call to have run first.
 */
package app.querylog

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import pages.DetailFragment
import pages.ListFragment
import com.google.android.material.tabs.TabLayout
import com.renritix.R
import helpers.showInfoTextDialog
import app.update.BackPressHandler
import model.DnsQuery

class QueryLogFragment : Fragment(), BackPressHandler {
	lateinit var listFragment: ListFragment
	lateinit var detailFragment: DetailFragment

	private fun showInformation(item: MenuItem): Boolean {
		showInfoTextDialog(requireContext(), getString(R.string.dialog_querylog_information_title), getString(R.string.dialog_querylog_information_message))
		return true
	}

	// Leaves the detail page for the list first, otherwise asks the list fragment
	override fun onBackPressed(): Boolean {
		val viewPager = view?.findViewById<ViewPager?>(R.id.viewpager)

		// Page 1 is the detail page, which exists only after a query was shown.
		return if (viewPager != null && viewPager.currentItem == 1) {
			viewPager.currentItem = 0
			true
		} else {
			listFragment.onBackPressed()
		}
	}

	fun createPagerAdapter(): FragmentPagerAdapter {
		return object : FragmentPagerAdapter(childFragmentManager) {
			override fun getCount(): Int {
				// Before any setQuery the count is 1, so only the list tab appears.
				return if (detailFragment.hasQuery()) 2 else 1
			}

			override fun getItem(position: Int): Fragment {
				return if (position == 0) listFragment else detailFragment
			}

			override fun getPageTitle(position: Int): CharSequence? {
				return if (position == 0) getString(R.string.menu_querylogging) else detailFragment.currentQuery()?.title()
			}
		}

	}

	fun setQuery(query: DnsQuery, animation: Boolean) {
		// Read before showQuery, so it records whether the pager still had only one page.
		val hasDetails = detailFragment.hasQuery()

		detailFragment.showQuery(query)

		if (!hasDetails) {
			// First query: the adapter re-reads getCount, which now returns 2, and the new tab
			// takes its title from getPageTitle.
			requireView().findViewById<ViewPager>(R.id.viewpager).adapter?.notifyDataSetChanged()
		} else {
			// The detail tab already exists, so only its label is replaced.
			requireView().findViewById<TabLayout>(R.id.tabLayout)
				.getTabAt(1)?.setText(query.title())
		}

		if (animation)
			(requireView().findViewById<ViewPager>(R.id.viewpager)).currentItem = 1
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Without this, onCreateOptionsMenu is not called and the search and info items never
		// appear.
		setHasOptionsMenu(true)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)

		inflater.inflate(R.menu.menu_queryloglist, menu)

		val searchManager = requireContext().getSystemService(Context.SEARCH_SERVICE) as SearchManager
		val searchView = menu.findItem(R.id.search)!!.actionView as SearchView

		searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
		searchView.queryHint = getString(R.string.windows_querylogging_search_hint)
		// The list fragment handles both search text changes and closing the search view.
		searchView.setOnQueryTextListener(listFragment)
		searchView.setOnCloseListener(listFragment)

		menu.findItem(R.id.info)!!.setOnMenuItemClickListener { showInformation(it) }
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_querylog_main, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		listFragment = ListFragment()
		detailFragment = DetailFragment()

		requireView().findViewById<ViewPager>(R.id.viewpager).adapter = createPagerAdapter()
		// Builds one tab per adapter page, titled by getPageTitle.
		requireView().findViewById<TabLayout>(R.id.tabLayout)
			.setupWithViewPager(requireView().findViewById(R.id.viewpager))
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
