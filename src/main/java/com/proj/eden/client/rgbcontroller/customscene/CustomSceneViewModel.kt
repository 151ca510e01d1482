package com.proj.eden.client.rgbcontroller.customscene

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared through the activity's ViewModelStore; colors holds six-digit hex strings without "#",
 * and an empty string marks an unfilled slot.
 */
class CustomSceneViewModel : ViewModel() {
    var sceneName = MutableLiveData<String>()
    var displayDuration = MutableLiveData<Int>()
    var transitionDuration = MutableLiveData<Int>()
    var colors = MutableLiveData<List<String>>()
}
