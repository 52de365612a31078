/*
 * Holds one fixed string, set at construction and exposed read-only as LiveData to HomeFragment.
 */
package hu.garvibex.ecoline.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text
}
