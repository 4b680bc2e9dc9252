/*
 * Exposes a fixed dashboard text as read-only LiveData; nothing here changes the value.
 */
package com.gallabex.chm.page2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DashboardViewModel : ViewModel() {
    private val _text = MutableLiveData<String>().apply { value = "This is dashboard Fragment" }
    val text: LiveData<String> = _text
}
