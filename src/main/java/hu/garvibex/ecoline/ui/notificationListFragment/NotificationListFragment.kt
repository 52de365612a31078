/*
 * Shows one device's notifications, picked by the "hwId" argument, as a list grouped by date with
 * the newest group first. Creating the view saves the current time as the last seen time, looks up
 * the device and starts observing its notifications through the view model. Each time the list
 * changes, the fragment copies it into `array`, regroups it and marks older unseen items as seen.
 * The filter icon opens a filter activity with request code 101. On return the fragment filters
 * `array` to the range held in DateFilterServices and shows a range banner, and the delete icon
 * brings back the grouped full list.
 */
package hu.garvibex.ecoline.ui.notificationListFragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.adapters.NotificationListAdapter
import hu.garvibex.ecoline.managers.SharedPreferenceHelper
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.NotificationModel
import hu.garvibex.ecoline.services.DateFilterServices
import hu.garvibex.ecoline.ui.notificationFilter.NotificationFilterActivity
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class NotificationListFragment : Fragment() {
    private var deviceNameTV: TextView? = null
    private var filterImageView: ImageView? = null
    private var notificationListRecyclerView: RecyclerView? = null
    private var filterSetBox: ConstraintLayout?=null
    private var filterDateText: TextView?=null
    private var filterDeleteIV: ImageView?=null

    private lateinit var viewModel: NotificationListFragmentViewModel
    private lateinit var notificationListAdapter: NotificationListAdapter
    private var currentDevice: DeviceModel? = null
    /**
     * Holds the most recent full list from the loadList observer. It is empty until the first
     * update, and both the clear-filter handler and filterByDate read from it.
     */
    val array = arrayListOf<NotificationModel>()

    companion object {
        // onCreateView reads the id back under the same "hwId" key. Without it, currentDevice
        // stays null and loadList throws on `hardwareId!!`.
        fun createInstance(hwId: String): Fragment {
            val fragment = NotificationListFragment()
            val bundle = Bundle()
            bundle.putString("hwId", hwId)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activity_notification_list, container, false)
        val prefs = SharedPreferenceHelper.defaultPrefs(requireContext())
        val now = System.currentTimeMillis()
        // The time is written before loadList runs, so every notification stamped at or before the
        // moment the screen opened counts as seen.
        prefs.edit().putLong("LAST_SEEN_TIMESTAMP", now).apply()
        notificationListAdapter = NotificationListAdapter(requireContext())
        deviceNameTV = rootView.findViewById(R.id.notificationListTitle)
        notificationListRecyclerView = rootView.findViewById(R.id.notificationListRecyclerView)
        filterImageView = rootView.findViewById(R.id.notificationListFilterIcon)
        filterSetBox=rootView.findViewById(R.id.notificationFilterSetDatesBox)
        filterDateText=rootView.findViewById(R.id.notificationFilterSetDatesText)
        filterDeleteIV=rootView.findViewById(R.id.notificationFilterSetDatesDelete)
        viewModel = ViewModelProvider(this)[NotificationListFragmentViewModel::class.java]
        notificationListRecyclerView?.layoutManager = LinearLayoutManager(requireContext())
        notificationListRecyclerView?.adapter = notificationListAdapter


        arguments?.let { bundle ->
            if (bundle.containsKey("hwId")) {
                // If the view model finds no device for this id, the title stays empty and
                // loadList throws.
                currentDevice = viewModel.getDevice(bundle.getString("hwId")!!)
                deviceNameTV?.text = currentDevice?.deviceName
                filterImageView?.setOnClickListener {
                    val intent = Intent(context, NotificationFilterActivity::class.java).apply {
                        putExtra("hwId", bundle.getString("hwId"))
                    }
                    // The request code must match the 101 branch in onActivityResult.
                    startActivityForResult(intent,101)
                }
            }
        }
        // This must run after currentDevice is set above, because loadList dereferences its
        // hardware id.
        loadList()
        filterDeleteIV?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                // Clearing the filter shows the unfiltered list for the device again, grouped from
                // the full list that the observer in loadList keeps up to date.
                viewModel.getNotificationListGroupByDate(ArrayList(array)).observe(viewLifecycleOwner) {list->
                    list.sortByDescending { it.date.toLong() }
                    notificationListAdapter.setList(ArrayList(list))
                }
                filterSetBox?.visibility=View.GONE
            }

        })

        return rootView
    }


    private fun loadList() {
        val allItems = viewModel.getListByDevice(currentDevice?.hardwareId!!)
        allItems?.observe(viewLifecycleOwner) { listOfAll ->
            Log.e("all noty list:", listOfAll.toString())
            array.clear()
            array.addAll(listOfAll)
            viewModel.getNotificationListGroupByDate(ArrayList(listOfAll!!)).observe(viewLifecycleOwner) {list->
                if (list.size>1){
                    list.sortByDescending { it.date.toLong() }
                }
                // While a date filter is shown its results stay; clearing it shows the full list.
                if (filterSetBox?.visibility != View.VISIBLE) notificationListAdapter.setList(ArrayList(list))
            }
            // Mark every notification received up to the last seen time as seen
            listOfAll.forEach { notification ->
                val prefs = SharedPreferenceHelper.defaultPrefs(requireContext())
                val lastSeen = prefs.getLong("LAST_SEEN_TIMESTAMP", 0L)
                // For example, with lastSeen 1000, an unseen item stamped 900 is marked and saved
                // through setSeenStatus, while one stamped 1200 stays unseen.
                if (!notification.isSeen && notification.timestamp.toLong() <= lastSeen) {
                    notification.isSeen = true
                    viewModel.setSeenStatus(notification)
                }
            }
        }
    }

    @Throws(ParseException::class)
    private fun getDateFromString(dateString: String?): Date? {
        return if (dateString == null) {
            null
        } else {
            val formatter = SimpleDateFormat("yyyy MMMM dd.", Locale.ENGLISH)
            formatter.parse(dateString)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result code of 0 is Activity.RESULT_CANCELED, so backing out of the filter screen
        // leaves the current list as it is.
        when (resultCode) {
            0 -> return
            else -> {}
        }

        when (requestCode) {
            101 -> {
                // The range bounds are millisecond timestamps stored as strings in
                // DateFilterServices. If either is null or not numeric, this throws. This observer
                // follows the fragment's own lifecycle, not the view's.
                viewModel?.filterByDate(DateFilterServices.fromDateTimeStamp!!.toLong(),DateFilterServices.toDateTimeStamp!!.toLong(),array)?.observe(
                    this,
                    Observer { filterdNotifications ->
                        notificationListAdapter!!.setList(ArrayList(filterdNotifications))

                    })
                // The banner's visibility is the only state that marks a filter as active.
                // Clearing the filter hides it again.
                filterSetBox?.visibility=View.VISIBLE
                filterDateText?.text=timestampToDateString(DateFilterServices.fromDateTimeStamp!!)+" - "+timestampToDateString(DateFilterServices.toDateTimeStamp!!)
            }
        }

    }
    /**
     * Formats epoch milliseconds as "yyyy. MM. dd" in the device locale. Null or empty input gives
     * null, and text that is not numeric throws NumberFormatException.
     */
    private fun timestampToDateString(timestamp: String?): String? {
        if (timestamp != "" && timestamp != null) {
            val formatter = SimpleDateFormat("yyyy. MM. dd", Locale.getDefault())
            val date = Date(timestamp.toLong())
            return formatter.format(date)
        }
        return null
    }
}
