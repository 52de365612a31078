/*
 * Exposes one fixed string as read-only LiveData, backed by a private mutable holder.
 */
package hu.garvibex.ecoline.ui.addNew

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class AddNewViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text
}
