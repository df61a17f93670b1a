/*
 * Runs SearchViewModel against the site loaded by TestSdk. Each search settles for 500 ms and then
 * reads the list published to searchResultsLiveData. The tests cover name grouping, prefix
 * matching and the rule that an unchanged query is skipped unless it is forced.
 */
package com.brabevel.core.map.viewmodels.search

import com.brabevel.core.TestSdk
import com.brabevel.core.TestWidget
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own model.
     */
    private val model = SearchViewModel()

    @Before
    fun start() {
        TestSdk.start()
        model.setSite(TestSdk.site())
    }

    @After
    fun reset() = NativeCore.reset()

    /**
     * Results are posted to the LiveData asynchronously, so the helper settles for 500 ms before
     * reading them.
     */
    private fun search(text: String, force: Boolean = false): List<SearchItemViewModel> {
        model.searchForText(text, force)
        TestWidget.settle(500)
        return model.searchResultsLiveData.value!!
    }

    @Test
    fun poisThatShareANameAreOneRowWhereTheFirstOfThemIs() {
        // Blank text lists the whole site.
        val all = search("  ")
        // Both Coffee Corner POIs become the single first row, so six rows cover the site.
        assertEquals(listOf("Coffee Corner", "Library", "Main Entrance", "Pharmacy", "Burger Place", "Restroom"), all.map { it.name })
        val group = all[0] as SearchItemViewModel.PoiGroupViewModel
        assertEquals(listOf("p1", "p2"), group.childPois.map { it.id })
        assertEquals(listOf("p3"), search("stud").map { (it as SearchItemViewModel.PoiViewModel).poi!!.id })

        // The same text and building again runs only when forced.
        val last = model.searchResultsLiveData.value
        // "stud " and "stud" count as the same query here: the model runs no new search and the
        // LiveData keeps the same list object, while force publishes a new list.
        assertSame(last, search("stud "))
        assertNotSame(last, search("stud", force = true))
    }
}
