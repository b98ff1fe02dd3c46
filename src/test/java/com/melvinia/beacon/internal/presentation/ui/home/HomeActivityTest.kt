package com.melvinia.beacon.internal.presentation.ui.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.internal.presentation.ui.awaitUntil
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val controller = Robolectric.buildActivity(
        HomeActivity::class.java,
        HomeActivity.newIntent(RuntimeEnvironment.getApplication(), "")
    ).setup()
    private val activity get() = controller.get()

    private fun titles(): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.homeArticles)
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).mapNotNull {
            list.getChildAt(it).findViewById<TextView>(R.id.articleTitle)?.text?.toString()
        }
    }

    @Test
    fun homeShowsBothTabsWithSuggestionsAndAgents() {
        val tabs = activity.findViewById<TabLayout>(R.id.homeTabs)
        awaitUntil { tabs.visibility == View.VISIBLE }
        assertEquals(HomeTab.ANSWER.ordinal, tabs.selectedTabPosition)
        println(titles())
        tabs.getTabAt(1)!!.select()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.homeAsk).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.homeChatButton).visibility)
    }
}
