/*
 * Feeds a ViewPager2 with pages from a caller-supplied fragment list and hands back those same
 * instances instead of building new ones. setList swaps the list, removeItem drops one page, and
 * refreshFragment rebuilds one page's view in place. Page ids come from each fragment's hashCode,
 * and containsItem matches against the same ids.
 */
package hu.garvibex.ecoline.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class DeviceContainerPagerAdapter(private val fragmentActivity: FragmentActivity) :
    FragmentStateAdapter(fragmentActivity) {
    private var fragmentList = ArrayList<Fragment>()

    override fun getItemCount(): Int {
        return fragmentList.size
    }

    override fun createFragment(position: Int): Fragment {
        return fragmentList[position]
    }

    internal fun setList(list: ArrayList<Fragment>) {
        fragmentList = list
        notifyDataSetChanged()
    }

    internal fun removeItem(position: Int) {
        // The position must lie in 0 until the list size, or removeAt throws.
        fragmentList.removeAt(position)
        notifyItemRemoved(position)
        notifyDataSetChanged()
    }

    internal fun refreshFragment(position: Int) {
        val fragment = fragmentList[position]
        // Detaching and then attaching in one transaction tears down and recreates the fragment's
        // view, while the same instance and its fields are kept.
        val transaction = fragmentActivity.supportFragmentManager.beginTransaction()
        transaction.detach(fragment)
        transaction.attach(fragment)
        transaction.commit()
    }

    /**
     * The id is the page fragment's identity, so it stays with the page when removeItem moves the
     * later pages forward.
     */
    override fun getItemId(position: Int): Long {
        return fragmentList[position].hashCode().toLong()
    }

    override fun containsItem(itemId: Long): Boolean {
        return fragmentList.any { it.hashCode().toLong() == itemId }
    }

}
