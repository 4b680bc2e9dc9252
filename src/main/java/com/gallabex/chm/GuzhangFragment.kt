package com.gallabex.chm

import androidx.fragment.app.Fragment

/** The fault report screen. */
class GuzhangFragment : Fragment(R.layout.fragment_guzhang)
