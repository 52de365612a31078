/*
 * Backs the notification list screen by exposing notification and device LiveData from two
 * repositories, writing inserts and seen-status updates in background coroutines, and grouping
 * notifications into day buckets. Each timestamp, read as epoch milliseconds, is mapped to the
 * midnight of its local day, and each bucket is wrapped in a NotificationHelpModel keyed by that
 * midnight as a string. filterByDate first narrows the list to an inclusive range and then groups
 * it the same way, and both grouping methods return a fresh LiveData that already holds the
 * result.
 */
package hu.garvibex.ecoline.ui.notificationListFragment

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
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotificationListFragmentViewModel(application: Application) : AndroidViewModel(application){
    //get repo
    private val notificationRepository = NotificationRepository(application)
    private val deviceRepository       = DeviceRepository(application)

    //returned LIVEDATA list
    private val getList: MutableLiveData<List<NotificationModel>> = notificationRepository.getAllNotification()

    //adding data
    fun addNotification(notificationModel: NotificationModel){
        // Returns at once; the insert runs later in a coroutine not tied to this ViewModel's
        // lifecycle, so callers cannot wait for it or see it fail.
        GlobalScope.launch {
            notificationRepository.insertNotification(notificationModel)
        }
    }

    fun getDevice(hwId: String): DeviceModel? {
        return deviceRepository.getDeviceById(hwId = hwId)
    }

    private var activity: AppCompatActivity? = null

    internal fun getListByDevice(hwId: String): LiveData<List<NotificationModel>> {
        // The non-null assertion throws if the repository returns null instead of a LiveData.
        return notificationRepository.getNotificationByDevice(hwId)!!
    }

    internal val deviceList: LiveData<List<DeviceModel>> = deviceRepository.getAllDevice()

    fun getNotificationListGroupByDate(list: ArrayList<NotificationModel>?): LiveData<ArrayList<NotificationHelpModel>>
    {
        val returnData = MutableLiveData<ArrayList<NotificationHelpModel>>()
        val returnList = ArrayList<NotificationHelpModel>()
        // groupBy keeps buckets in the order each day first appears in the input, and a null list
        // yields an empty bucket list rather than null.
        list?.groupBy {getStartOfDayMillis(it.timestamp)}?.forEach{
            noti ->
            returnList.add(NotificationHelpModel(noti.key.toString(), noti.value))
        }
        // setValue may only be called on the main thread, so this method must be called from it.
        returnData.setValue(returnList)

        return returnData
    }
    //filtering list by date
     fun filterByDate(from: Long, to: Long, list: ArrayList<NotificationModel>?): MutableLiveData<List<NotificationHelpModel>>? {
         if(!(from.toString().equals("")) && !(to.toString().equals("")))
         {

             val returnData = MutableLiveData<List<NotificationHelpModel>>()
             Log.e("list size->", list?.size.toString())
             for (item in list?.listIterator()!!)
             {
                 //comparing each item timestamp
                 if((item.timestamp.toLong() >= from) && (item.timestamp.toLong()<=to))
                 {
                     // This is the same inclusive test the filter below uses: with from=1000 and
                     // to=2000, timestamps "1000" and "2000" pass and "2001" does not, while a
                     // non-numeric timestamp throws NumberFormatException.
                     Log.e("filtered->", item.timestamp)
                 }
                 else
                 {
                     Log.e("not filtered->", item.timestamp)
                 }
             }
             //filtering the array by condition
             val filteredList: List<NotificationModel> = list.filter { it.timestamp.toLong() in from..to }
             //creating new list for return-iterating
             val returnList = ArrayList<NotificationHelpModel>()
             //checking date ts from db
             for (i in list)
             {
                 Log.e( "date->", ""+ i.timestamp.toLong())
             }
             Log.e("params", "$from : $to")
             Log.e("filtered list:", filteredList.toString())
             // Buckets are keyed by local midnight exactly as in getNotificationListGroupByDate,
             // so both methods produce matching keys for the same day.
             filteredList.groupBy {
                 getStartOfDayMillis(it.timestamp)
             }.forEach{ item ->
                 returnList.add(NotificationHelpModel(item.key.toString(), item.value))
             }
             //returning helpModel grouped by date
             returnData.setValue(returnList.toList())

             return returnData
         }

         return null
    }

    internal fun setSeenStatus(notificationModel: NotificationModel) {
            GlobalScope.launch {
                notificationRepository.updateNotification(notificationModel)
            }

    }
    //get needed date format out of timestamp
    private fun getDateFromTS(ts: String): String?{
        val simpleDateFormat = SimpleDateFormat("yyyy MM dd.", Locale.getDefault())
        val date: Date? = Date(ts.toLong() * 1000)

        return simpleDateFormat.format(date)
    }

    //get timeInMillis of startOfDay param ts
    private fun getStartOfDayMillis(ts: String): Long
    {
        // The calendar uses the default time zone, so day boundaries are local: a late-night and
        // an early-morning timestamp less than 24 hours apart still land in different buckets.
        val cal = Calendar.getInstance(Locale.getDefault())
        // ts is taken as epoch milliseconds, and toLong throws on non-numeric text.
        cal.timeInMillis = ts.toLong()
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0

        return cal.timeInMillis
    }
}
