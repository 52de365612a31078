/*
 * Shows one device's notifications grouped by day, and lets the user narrow them to a date range.
 * onCreate picks the device from the launching Intent's extras and calls loadList, which observes
 * that device's notifications, keeps the full list in array and hands the day groups to the
 * adapter. The filter icon opens NotificationFilterActivity; when it returns, onActivityResult
 * reads the range from DateFilterServices and regroups array inside that range.
 */
package hu.garvibex.ecoline.ui.notificationList

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.adapters.NotificationListAdapter
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.NotificationModel
import hu.garvibex.ecoline.services.DateFilterServices
import hu.garvibex.ecoline.ui.notificationFilter.NotificationFilterActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NotificationListActivity : AppCompatActivity() {

    /**
     * Empty until the first emission in loadList arrives, so a filter result that comes back
     * before then shows no groups.
     */
    val array = arrayListOf<NotificationModel>()
    private var filterImageView: ImageView? = null
    private var notificationListRecyclerView: RecyclerView? = null
    private lateinit var notificationListAdapter: NotificationListAdapter
    private lateinit var viewModel: NotificationListViewModel
    private var currentDevice: DeviceModel?  = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.run{
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.events_title)
        }
        notificationListAdapter = NotificationListAdapter(applicationContext);
        notificationListRecyclerView = findViewById(R.id.notificationListRecyclerView);
        filterImageView =  findViewById(R.id.notificationListFilterIcon);
        // The extra is null when no device was resolved; 101 is the request code that
        // onActivityResult matches.
        filterImageView?.setOnClickListener {
            var intent = Intent(this, NotificationFilterActivity::class.java)
            intent.putExtra("hwId", currentDevice?.hardwareId)
            startActivityForResult(intent,101);
        }

        viewModel = ViewModelProvider(this).get(NotificationListViewModel::class.java)
        viewModel.setActivity(this)
        notificationListAdapter = NotificationListAdapter(applicationContext);

        notificationListRecyclerView?.layoutManager = LinearLayoutManager(this);
        notificationListRecyclerView?.adapter = notificationListAdapter;

        // When both keys are present, the device from notificationHwId replaces the one from hwId
        // because it is assigned second. Without extras, loadList is never called and the list
        // stays empty.
        if (intent.extras != null) {
            val bundle = intent.extras
            if (bundle!!.containsKey("hwId")) {
                currentDevice = viewModel.getDevice(bundle.getString("hwId")!!)
            }
            if (bundle!!.containsKey("notificationHwId")) {
                val hwId: String = bundle.getString("notificationHwId",  "notificationHwId empty")
                Log.e("push notification", hwId)
                currentDevice = viewModel.getDevice(bundle.getString("notificationHwId")!!)
            }
            loadList()
        }
        viewModel.getNotificationListGroupByDate(array).observe(this, Observer {  })
    }

    /**
     * Requires a resolved device with a hardware id; otherwise the !! throws before anything is
     * observed.
     */
    private fun loadList() {
        viewModel.getListByDevice(currentDevice?.hardwareId!!)?.observe(this, Observer {
            Log.e("all noty list:", it.toString() );
            // The full list that the date filter in onActivityResult works on.
            array.clear()
            array.addAll(it)
            // Each emission of the device list is grouped again from a copy, so the adapter always
            // reflects the latest data, not a filtered view.
            viewModel.getNotificationListGroupByDate(ArrayList(it!!)).observe(this, Observer {
                Log.e("date noty list:", it.toString() );
                notificationListAdapter.setList(it);
            });
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 0 is Activity.RESULT_CANCELED, so a cancelled filter leaves the current list as it is.
        if (resultCode == 0) {
            return
        }
        when (requestCode) {
            101 -> {
                // The range comes from DateFilterServices, not from the returned Intent, and both
                // bounds must be set or the !! throws.
                Toast.makeText(applicationContext, "from: ${timestampToDateString(DateFilterServices.fromDateTimeStamp!!)}", Toast.LENGTH_SHORT).show()
                Toast.makeText(applicationContext, "to: ${timestampToDateString(DateFilterServices.toDateTimeStamp!!)}", Toast.LENGTH_SHORT).show()
                // Filters the full list in array rather than what is on screen, so a new range
                // never narrows an earlier filter further.
                viewModel.filterByDate(DateFilterServices.fromDateTimeStamp?.toLong()!!, DateFilterServices.toDateTimeStamp?.toLong()!!, array)?.observe(this,  androidx.lifecycle.Observer {
                    notificationListAdapter.setList(ArrayList(it));
                })
            }

        }
    }

    /**
     * Closes this screen directly instead of navigating to a parent activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return false
    }

    /**
     * Treats ts as epoch milliseconds and formats only the month and the day; null or empty input
     * gives null.
     */
    private fun timestampToDateString(ts: String?): String? {
        if (ts != "" && ts != null) {
            val simpleDateFormat = SimpleDateFormat("MM. dd.", Locale.getDefault())
            val netDate = Date(ts.toLong())
            return simpleDateFormat.format(netDate)
        }
        return null;
    }

}
