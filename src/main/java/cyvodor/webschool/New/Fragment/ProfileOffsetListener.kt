package cyvodor.webschool.New.Fragment

import android.view.View
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout

/**
 * Hides the profile's header title and picture while the app bar is fully collapsed.
 */
class ProfileOffsetListener(private val headerTitle: TextView, private val profile: StudentProfile) :
    AppBarLayout.OnOffsetChangedListener {
    // The first offset event caches the total scroll range; -1 marks it as not yet measured.
    private var scrollRange = -1
    private var isShow = true

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // verticalOffset runs from 0 when fully expanded down to minus the scroll range, so a zero
        // sum means the bar is fully collapsed.
        if (scrollRange == -1)
            scrollRange = appBarLayout.totalScrollRange
        if (scrollRange + verticalOffset == 0) {
            headerTitle.visibility = View.INVISIBLE
            profile.pic?.visibility = View.INVISIBLE
            isShow = true
        } else if (isShow) {
            headerTitle.visibility = View.VISIBLE
            profile.pic?.visibility = View.VISIBLE
            isShow = false
        }
    }
}
