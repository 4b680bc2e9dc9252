package com.gallabex.muban.page1

/** One topic of a book: its title and its archive path, as the topic list shows it. */
data class ChmTopic(val title: String, val path: String)
