/*
 * Holds a fixed greeting and the current topic list as LiveData, read-only from outside.
 * updateTopics replaces the whole list with setValue, so it must be called on the main thread.
 */
package com.gallabex.chm.page1

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.gallabex.muban.page1.ChmTopic

/** The leaf topics of the open book. */
class HomeViewModel : ViewModel() {
    private val _text = MutableLiveData<String>().apply { value = "This is home Fragment" }
    val text: LiveData<String> = _text

    private val _topics = MutableLiveData<List<ChmTopic>>()
    val topics: LiveData<List<ChmTopic>> = _topics

    fun updateTopics(topics: List<ChmTopic>) {
        _topics.value = topics
    }
}
