/*
 * Holds process-wide pager state: an observable position starting at -1, an observable flag
 * starting false, and a list of hardware IDs.
 */
package hu.garvibex.ecoline.helpers

import androidx.lifecycle.MutableLiveData

class ViewPagerHelper {
    companion object {
        internal var currentPosition: MutableLiveData<Int> = MutableLiveData<Int>().apply { value = -1 }
        internal var isSetPositionProcessing: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply { value = false }
        internal var devicesHwIdList: ArrayList<String> = ArrayList()
    }
}
