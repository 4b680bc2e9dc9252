/*
 * Gives each fragment layout a binding class whose inflate builds the layout's root view through
 * inflateRoot and wraps it. The private constructors leave inflate as the only way to get a
 * binding, and root is all a binding holds.
 */
package com.gallabex.chm.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.gallabex.chm.R

// What view binding would generate for the layouts the fragments bind: inflate and root.

private fun inflateRoot(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attachToParent: Boolean): View {
    // Inflating with attachToRoot false and adding the view afterwards returns the layout's own
    // root, not the parent; a null parent leaves the view unattached even when attachToParent is
    // true.
    val root = inflater.inflate(layout, parent, false)
    if (attachToParent) parent?.addView(root)
    return root
}

class FragmentHomeBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentHomeBinding(inflateRoot(inflater, R.layout.fragment_home, parent, attachToParent))
    }
}

class FragmentDashboardBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentDashboardBinding(inflateRoot(inflater, R.layout.fragment_dashboard, parent, attachToParent))
    }
}

class FragmentHome3Binding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentHome3Binding(inflateRoot(inflater, R.layout.fragment_home3, parent, attachToParent))
    }
}
