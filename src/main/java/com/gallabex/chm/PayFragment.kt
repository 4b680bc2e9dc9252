package com.gallabex.chm

import androidx.fragment.app.Fragment

/**
 * Stand-in for the billing service's pay screen, which is not rebuilt here: it only says that the
 * app is not paid, and sets nothing.
 */
class PayFragment : Fragment(R.layout.fragment_pay)
