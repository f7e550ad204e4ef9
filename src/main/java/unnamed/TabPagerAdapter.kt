/*
 * Supplies a fragment to a ViewPager2 for each tab position, and totalTabs alone sets how many
 * pages exist.
 */
package unnamed

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.ui.dns.DnsFlexFragment
import app.ui.dns.PublicFragment
import app.ui.dns.SecureFragment

class TabPagerAdapter(
    val myContext: AppCompatActivity,
    var totalTabs: Int
) : FragmentStateAdapter(myContext) {
    override fun createFragment(position: Int): Fragment {
        // Positions 0 and 1 map to fixed fragments, and every other position gets a new
        // SecureFragment, including positions above 2 when totalTabs exceeds 3.
        return when (position) {
            0 -> PublicFragment()
            1 -> DnsFlexFragment()
            else -> SecureFragment()
        }
    }

    override fun getItemCount(): Int {
        return totalTabs
    }
}
