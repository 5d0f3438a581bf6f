package com.melrorel.campusshield.main

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import stubs.backend.User

/** The app shell as a signed-in user meets it: the start, then MainActivity's pages. */
abstract class ShellCase : AppCase() {

    /** A signed-in user's app as its process starts again: the start stores the institution's settings. */
    fun started(pin: String? = "1234"): User {
        val user = signedIn(pin)
        // Calling onCreate again runs the app's start work for the user who is now signed in.
        app.onCreate()
        until { prefs.contains(key(R.string.institution_settings)) }
        return user
    }

    fun page(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.pageFragment)

    /** MainActivity's home page once it shows the institution's tiles. */
    fun home(): MainActivity {
        val main = launch<MainActivity>()
        // The tile list has 0 items until the institution's settings reach the page.
        until { (page(main)?.view?.findViewById<RecyclerView>(R.id.featureRecycler)?.adapter?.itemCount ?: 0) > 0 }
        return main
    }

    /** Taps a bottom-navigation item and returns the page it shows. */
    fun navigate(main: MainActivity, item: Int): Fragment {
        val before = page(main)
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
        // The identity check waits for the new page; the old page already has a view.
        until { page(main) !== before && page(main)?.view != null }
        return page(main)!!
    }

    /**
     * RecyclerView binds only rows on screen, so it scrolls there first to make the row's holder
     * exist.
     */
    private fun cell(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        until { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The labels of a list of tiles or actions (R.id.featureRecycler, R.id.actionRecycler), in order. */
    fun labels(main: MainActivity, list: Int): List<String> {
        val view = page(main)!!.requireView().findViewById<RecyclerView>(list)
        // Each row is fetched through cell, so rows below the screen are read too.
        return (0 until view.adapter!!.itemCount).map { cell(view, it).findViewById<TextView>(R.id.featureLabel).text.toString() }
    }

    /** Taps the tile or action with this label. */
    fun tap(main: MainActivity, list: Int, label: String) {
        val view = page(main)!!.requireView().findViewById<RecyclerView>(list)
        (0 until view.adapter!!.itemCount).asSequence().map { cell(view, it) }
            .first { it.findViewById<TextView>(R.id.featureLabel).text == label }
            .findViewById<View>(R.id.featureBox).performClick()
    }

    /** Waits for the app to start an activity, and returns its intent. */
    fun awaitNext(): Intent {
        var next: Intent? = null
        // nextStarted removes the intent it returns, so the wait keeps the one it got.
        until { next = nextStarted(); next != null }
        return next!!
    }

    /** Forgets the activities started so far. */
    fun drainStarted() {
        // Each call removes one started intent; the loop ends when none is left.
        while (nextStarted() != null) { }
    }
}
