/*
 * Application-aware view model for the icon chooser. It owns a DeviceRepository built from the
 * application. In init it assigns _iconList's value from loadIcons and then publishes _iconList as
 * iconList, an ArrayList of Int held in LiveData.
 */
package hu.garvibex.ecoline.ui.iconChooser

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import hu.garvibex.ecoline.databases.repositories.DeviceRepository

class IconChooserViewModel(application: Application) : AndroidViewModel(application) {

    internal val deviceRepository = DeviceRepository(application)
    internal var iconList: MutableLiveData<ArrayList<Int>>? = null

    private var _iconList: MutableLiveData<ArrayList<Int>>? = null

    init {
        _iconList?.value = loadIcons()

        iconList = _iconList
    }

    /**
     * Builds a new ArrayList on each call, so callers never share a list.
     */
    private fun loadIcons(): ArrayList<Int> {

        val iconData: ArrayList<Int> = ArrayList()

        return iconData
    }

}
