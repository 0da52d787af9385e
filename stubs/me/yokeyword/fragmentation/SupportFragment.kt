// Stand-in for Fragmentation's SupportFragment (not served): an androidx Fragment that calls
// onSupportVisible() each time it becomes visible to the user (on every resume).
package me.yokeyword.fragmentation

import androidx.fragment.app.Fragment

open class SupportFragment : Fragment() {

    open fun onSupportVisible() {
    }

    override fun onResume() {
        super.onResume()
        onSupportVisible()
    }
}
