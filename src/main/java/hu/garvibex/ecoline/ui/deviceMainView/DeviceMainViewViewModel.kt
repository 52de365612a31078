/*
 * Holds screen state for the device main view: a fixed text, a device LiveData seeded with an
 * empty DeviceModel, and allDevice for the pager. getSingleDevice reads the Room DAO on a
 * background thread through Anko doAsync. It then sets the result on both its own returned
 * LiveData and device, on the UI thread.
 */
package hu.garvibex.ecoline.ui.deviceMainView

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.models.DeviceModel

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class DeviceMainViewViewModel(application: Application) : AndroidViewModel(application) {

    private val deviceRepository: DeviceRepository = DeviceRepository(application)

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }

    private val _device = MutableLiveData<DeviceModel>().apply {
        value = DeviceModel()
    }

    val text: LiveData<String> = _text

    val device: MutableLiveData<DeviceModel> = _device

    internal val allDevice: MutableLiveData<ArrayList<DeviceModel>> = MutableLiveData()

    fun getSingleDevice(deviceId: Int? = null): MutableLiveData<DeviceModel> {
        val data = MutableLiveData<DeviceModel>()

        doAsync {
            val dao = ELRoomDatabase.getDatabase(getApplication()).deviceDAO()!!

            val entities = dao.getAllDeviceSimple()
            var result: DeviceModel
            // With exactly one stored device, that device is used and deviceId is ignored. With
            // zero or several devices, deviceId must be non-null, or the !! throws on the
            // background thread.
            if (entities.size != 1) {
                result = dao.getDevice(deviceId!!)
            } else {
                result = entities[0]
            }

            // LiveData.value may only be set on the main thread, so the assignments wait for
            // uiThread.
            uiThread {
                _device.value = result
                data.value = result
            }
        }

        return data
    }

}
