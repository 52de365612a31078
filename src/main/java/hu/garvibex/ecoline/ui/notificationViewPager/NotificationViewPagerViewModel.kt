/*
 * Gives the pager screen the repository's device LiveData and a page position kept in
 * ViewPagerHelper.currentPosition, not in this view model, so the position outlives it.
 */
package hu.garvibex.ecoline.ui.notificationViewPager

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.helpers.ViewPagerHelper
import hu.garvibex.ecoline.models.DeviceModel

class NotificationViewPagerViewModel(application: Application) : AndroidViewModel(application) {
    private val deviceRepository : DeviceRepository
    internal val deviceList: LiveData<List<DeviceModel>>

    init {
        deviceRepository = DeviceRepository(application)
        deviceList = deviceRepository.getAllDevice()
    }

    /**
     * Returns the same shared object on every call, so the activity's removeObservers and observe
     * act on one LiveData.
     */
    fun adapterPosition() : MutableLiveData<Int> = ViewPagerHelper.currentPosition;

    fun setAdapterPosition(position: Int) {
        ViewPagerHelper.currentPosition.value = position
         }
}
