package com.gallabex.muban.page1

import com.gallabex.chm.page1.HomeViewModel

/** The older template's name for the topics view model. */
typealias Home3ViewModel = HomeViewModel
