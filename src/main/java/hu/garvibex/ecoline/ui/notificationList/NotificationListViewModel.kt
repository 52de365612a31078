/*
 * Gives the notification list screen its data: notifications and devices come from the two
 * repositories, and the lists the screen already holds are turned into day groups. The grouping
 * and filtering methods work synchronously on a list passed in and return a LiveData that already
 * holds its result. Both key each group by the local midnight computed in getStartOfDayMillis.
 */
package hu.garvibex.ecoline.ui.notificationList

import android.app.Application
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.databases.repositories.NotificationRepository
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.NotificationHelpModel
import hu.garvibex.ecoline.models.NotificationModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotificationListViewModel(application: Application) : AndroidViewModel(application) {
    private val notificationRepository: NotificationRepository = NotificationRepository(application)
    private val deviceRepository: DeviceRepository = DeviceRepository(application)
    private var activity: AppCompatActivity? = null
    private val getList: MutableLiveData<List<NotificationModel>> = notificationRepository.getAllNotification()

    /**
     * Returns at once; the insert runs later on GlobalScope, outside this ViewModel's lifetime.
     */
    fun addNotification(notificationModel: NotificationModel) {
        GlobalScope.launch { notificationRepository.insertNotification(notificationModel) }
    }

    fun getDevice(hwId: String): DeviceModel? {
        // the repository's default is used for the first parameter
        return deviceRepository.getDeviceById(hwId = hwId);
    }
    fun setActivity(activity: AppCompatActivity) {
        this.activity = activity
    }

    /**
     * Throws if the repository returns null for this id.
     */
    fun getListByDevice(hwId: String): LiveData<List<NotificationModel>> {
        return notificationRepository.getNotificationByDevice(hwId)!!
    }

    /**
     * Must run on the main thread because the value is set directly. Groups keep the order of each
     * day's first item in the list, and a null list yields an empty one. For example, with a UTC
     * default zone, the timestamp "1700000000000" falls in the group keyed "1699920000000".
     */
    fun getNotificationListGroupByDate(list: ArrayList<NotificationModel>?): LiveData<ArrayList<NotificationHelpModel>> {
        val result = MutableLiveData<ArrayList<NotificationHelpModel>>()
        val mapList = ArrayList<NotificationHelpModel>()
        val map: Map<Long, List<NotificationModel>>? = list?.groupBy {
                getStartOfDayMillis(it.timestamp!!)
            }
        if (map != null) {
            for (it in map) {
                mapList.add(NotificationHelpModel(it.key.toString(), it.value))
            }
        }
        result.value = mapList
        return result
    }

    /**
     * Bounds are milliseconds and both are inclusive. Groups use the same day keys as
     * getNotificationListGroupByDate.
     */
    fun filterByDate(from: Long, to: Long, list:ArrayList<NotificationModel>?): MutableLiveData<List<NotificationHelpModel>>? {
        if (from.toString() == "" || to.toString() == "") return null
        else {
            val result = MutableLiveData<List<NotificationHelpModel>>()
            // Both ends are inclusive, so with from 1699920000000 and to 1700006399999, the
            // timestamp 1700000000000 is kept; a null list makes filteredList null and gives an
            // empty result.
            val filteredList = list?.filter { it.timestamp?.toLong()!! in (from)..to }
            val mapList = ArrayList<NotificationHelpModel>()

            list?.forEach {
                Log.e("date->", "${it.timestamp!!.toLong()}")
            }

            Log.e("params", "$from : $to");
            Log.e("filtered list:", filteredList.toString() );
            // Uses the same day keys as the unfiltered grouping, so a day looks the same whether
            // or not a filter is applied.
            val map: Map<Long, List<NotificationModel>>? = filteredList?.groupBy {
                getStartOfDayMillis(it.timestamp!!)
            };

            if (map != null) {
                for (it in map) {
                    mapList.add((NotificationHelpModel(it.key.toString(), it.value)))
                }
            }
            result.value = mapList.toList()
            return result
        }
    }

    private fun getDateFromTS(ts: String): String {
        val simpleDateFormat = SimpleDateFormat("yyyy MM dd.", Locale.getDefault())
        val netDate = Date(ts.toLong() * 1000)
        return simpleDateFormat.format(netDate)
    }

    // Truncates a millisecond timestamp to midnight of its day
    private fun getStartOfDayMillis(ts: String) : Long {
        // Uses the device's default time zone, so the same timestamp can fall on different day
        // keys in different zones.
        var calendar  = Calendar.getInstance();
        calendar.timeInMillis = ts.toLong();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.timeInMillis;
    }




}
