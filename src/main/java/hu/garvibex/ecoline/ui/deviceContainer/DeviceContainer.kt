/*
 * Shows one pager page per device the view model holds and keeps a shared hardware id list in the
 * same order, so page index and id index match. The selected page and the view model's adapter
 * position feed each other: swipes write the position, and the observed position moves the pager.
 * A loading dialog is shown while the view is built and dismissed after a 150 ms delayed adapter
 * reset, and again on resume, pause and destroy. Device statuses for the listed ids can be fetched
 * and their armed flags written back to the view model. Notification helpers create a channel and
 * post a notification that opens MainActivity.
 */
package hu.garvibex.ecoline.ui.deviceContainer

import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator
import com.garvibex.elapilibrary.models.ELAuthenticationCredentials
import com.garvibex.elapilibrary.models.ELStatus
import com.garvibex.elapilibrary.services.ELApiService

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.adapters.DeviceContainerPagerAdapter
import hu.garvibex.ecoline.dialogs.LoadingDialog
import hu.garvibex.ecoline.enums.AppInfoParams
import hu.garvibex.ecoline.helpers.NetworkHelper
import hu.garvibex.ecoline.helpers.PhoneInfo
import hu.garvibex.ecoline.helpers.ViewPagerHelper
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.services.NotificationID
import hu.garvibex.ecoline.ui.singleDevice.SingleDeviceFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Suppresses deprecation warnings for the whole class, which covers calls such as the no-argument
 * Handler constructor used below.
 */
@Suppress("DEPRECATION")
class DeviceContainer : Fragment() {

    /**
     * Static, so they always point at the pager and adapter of the most recently created view;
     * each onCreateView overwrites them, and reading either before the first one throws because
     * they are lateinit.
     */
    companion object {
        internal lateinit var viewPager: ViewPager2
            private set
        private lateinit var deviceMainViewPagerAdapter: DeviceContainerPagerAdapter

        /**
         * Read-only outside access to the adapter; only this class can replace it.
         */
        internal val viewPagerAdapter: DeviceContainerPagerAdapter
            get() = deviceMainViewPagerAdapter
    }

    private lateinit var viewModel: DeviceContainerViewModel
    /**
     * A field of the fragment rather than of its view, so the page fragments outlive onDestroyView
     * and are reused when the view is recreated.
     */
    private val fragmentList = ArrayList<Fragment>()
    /**
     * Assigned in onCreateView; getDeviceStatus cancels it, so that method must not run before the
     * view has been created.
     */
    private lateinit var timer: CountDownTimer
    /**
     * Stays -1 until the pager reports its first selected page.
     */
    private var currentPosition: Int = -1
    private var hasTouched: Boolean = false
    private var dotsIndicator: SpringDotsIndicator? = null
    /**
     * Used both for the channel and the notification builder; on API 26+ a notification is only
     * shown when its channel id matches a registered channel.
     */
    private val CHANNEL_ID = "ecoline_channel_id"
    private var dialog: Dialog? = null
    var currentDeviceModel: DeviceModel? = null;

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_device_container, container, false)
        MainActivity.currentFragment(this)

        // Cleared before anything refills it, so ids from an earlier view are never kept alongside
        // the new ones.
        ViewPagerHelper.devicesHwIdList.clear()

        /** init Actionbar */
        val actionBar = (activity as MainActivity?)!!.supportActionBar
        actionBar?.show()

        /* Instantiate a ViewPager2 and a PagerAdapter. */
        viewPager = view.findViewById(R.id.deviceViewPager)
        // The pages come from fragmentList on every view, so the pager restores no saved pages.
        viewPager.isSaveEnabled = false
        dotsIndicator = view.findViewById(R.id.dots_indicator)
        viewModel = ViewModelProvider(this).get(DeviceContainerViewModel::class.java)
        deviceMainViewPagerAdapter = DeviceContainerPagerAdapter(requireActivity())

        /* set orientation of the pager */
        viewPager.orientation = RecyclerView.HORIZONTAL
        // Keeps one page on each side of the visible one created and alive.
        viewPager.offscreenPageLimit = 1
        // The list is handed over before the loop below fills it; the delayed block passes it
        // again and resets the adapter, so the pager reads the filled list.
        deviceMainViewPagerAdapter.setList(fragmentList)

        /* set adapter */
        viewPager.adapter = deviceMainViewPagerAdapter

        dialog = LoadingDialog.loadingDialog(requireActivity(), "")
        val deviceList = viewModel.devicesSimple

        // Pages are only built (anew) when their count differs from the device count, so a
        // recreated view keeps the pages this fragment already holds. The hardware id list is
        // filled in device order either way, so its index matches the page index.
        if (deviceList == null || fragmentList.size != deviceList.size) {
            ViewPagerHelper.devicesHwIdList.clear()
            fragmentList.clear()

            /* create a page for each device */
            deviceList!!.forEachIndexed { index, deviceModel ->
                Log.e("Sing", index.toString())
                ViewPagerHelper.devicesHwIdList.add(deviceModel.hardwareId)
                fragmentList.add(SingleDeviceFragment.createInstance(deviceModel.hardwareId))
            }
        } else {
            // Reused pages need no rebuilding, but the id list was cleared above and must be
            // refilled in device order.
            deviceList.forEach { ViewPagerHelper.devicesHwIdList.add(it.hardwareId) }
        }

        // Any exception while binding the observer is only printed; the view is still returned.
        try {
            if (activity != null) {
                // The observer is bound to this view's lifecycle, so it goes with the view and
                // each new view adds only its own. onPageSelected feeds the same position back
                // here, and selecting the page already shown does nothing, so the two do not loop.
                viewModel.adapterPosition().observe(viewLifecycleOwner, Observer { pos ->
                    viewPager.setCurrentItem(pos)
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Counter captured by the timer below; it lives as long as this view's timer object.
        var tickCount = 0
        // Once started, ticks about every second for 25 seconds and dismisses the dialog on the
        // 25th tick; onFinish resets the count so a restart counts from zero again.
        timer = object : CountDownTimer(25000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tickCount++
                Log.e("ontick", tickCount.toString())
                if (tickCount == 25) {
                    dialog?.let {
                        it.dismiss()
                    }
                }
            }

            override fun onFinish() {
                tickCount = 0
            }
        }

        // Attached after the adapter is set so the indicator can read the page count.
        dotsIndicator?.setViewPager2(viewPager)

        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        // onResume follows onCreateView, so onResume also dismisses this dialog; the delayed block
        // and the status handler dismiss it too.
        dialog?.show()
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
            }

            override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            // Stores the position and pushes it into the view model, which the observer above
            // feeds back to the pager.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                currentPosition = position

                viewModel.setAdapterPosition(position)
                Log.e(
                        "swiped device->",
                        viewModel.devicesSimple?.get(position).toString()
                )


            }
        })

        // Also called from onAttach; repeated here once the view exists.
        setActionBar()

        NetworkHelper.isNetworkAvailable(requireContext())


        // The Handler is created on the main thread, so the block runs there after 150 ms; the
        // coroutine is launched in GlobalScope, not in a scope tied to this fragment.
        Handler().postDelayed({
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    dialog?.dismiss()
                    deviceMainViewPagerAdapter.setList(fragmentList)
                    viewPager.adapter = deviceMainViewPagerAdapter
                    // Opens on the newly added device: here, as setting the adapter returns the
                    // pager to the first page, and without scrolling, which fails on a pager not
                    // laid out yet. The index falls back to 0 only when the device list is null.
                    if (arguments?.containsKey("latestAdded") == true) {

                        // Example: devices [A, B, C] with latestAdded "C" give getDeviceByHwID the
                        // model of C, indexOf returns 2, and page 2 is shown without animation.
                        val newDeviceHwId: String? = arguments?.getString("latestAdded")
                        if (newDeviceHwId != null && newDeviceHwId.isNotEmpty()) {
                            val index =
                                    viewModel.devicesSimple?.indexOf(viewModel.getDeviceByHwID(newDeviceHwId)) ?: 0
                            viewPager.setCurrentItem(index, false)
                        }

                    }
                }
            }
        }, 150)



        return view
    }

    /**
     * CLEAR_TASK with NEW_TASK starts MainActivity in a fresh task; TaskStackBuilder adds its
     * parent stack, and FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing
     * matching pending intent.
     */
    private fun createNotification() {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("almafa", "almafa")
        }
        val pendingIntent: PendingIntent? = TaskStackBuilder.create(context).run {
            addNextIntentWithParentStack(intent)
            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val builder = NotificationCompat.Builder(requireContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.eco_line_trans_small_icon)
                .setContentTitle("My notification")
                .setContentText("weqwewq")
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        with(NotificationManagerCompat.from(requireContext())) {
            // notificationId is a unique value for this notification
            val notificationId = NotificationID.getID()
            notify(notificationId, builder.build())
        }
    }

    /**
     * Creating a channel whose id already exists makes no new channel, so this may be called
     * before every notification; on API 26+ it must run before notify.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "ecoline"
            val descriptionText = "ecoline"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager =
                    requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }


    override fun onResume() {
        super.onResume()

        dialog?.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The pages live in the activity's fragment manager; they go with this view, and the next
        // view adds them again.
        requireActivity().supportFragmentManager.beginTransaction().apply { fragmentList.forEach { remove(it) } }.commitAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
    }

    override fun onPause() {
        super.onPause()
        dialog?.dismiss()
    
    }

    /**
     * Sends app id and phone model with every id in devicesHwIdList, in page order, and handles
     * the result in one callback: the dialog is dismissed and the timer cancelled whatever the
     * outcome.
     */
    private fun getDeviceStatus() {
        dialog?.show()
        val credentials = ELAuthenticationCredentials()
        credentials.hardwareId = ""
        credentials.appId = AndroidAppIDManager.getAppID(requireContext())
        credentials.phoneModelName = PhoneInfo.getDeviceInfo(AppInfoParams.MODEL)
        ELApiService.getStatuses(
                credentials = credentials,
                hardwareIds = ViewPagerHelper.devicesHwIdList,
                completionHandler = { status, errors ->
                    dialog?.dismiss()
                    timer.cancel()
                    if (status != null) {
                        // Only the first status's error list decides the outcome: an empty list
                        // applies all statuses, a non-empty list shows its first message as a
                        // toast, and a null list does neither.
                        val errorsInt = if (status.size > 0) status[0].errros else null
                        if (errorsInt != null && errorsInt.size == 0) {
                            updateDevices(status)
                        } else if (status.size > 0 && status[0].errros != null) {
                            if (status[0].errros != null && status[0].errros!!.size > 0) {
                                Toast.makeText(
                                        context,
                                        status[0].errros!![0].message.toString(),
                                        Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                        Log.e("status:", status.toString())
                    } else {
                        // A null status list only logs the errors, when there are any; nothing is
                        // shown to the user.
                        if (errors != null && errors.size > 0) {
                            Log.e("error:", errors.toString())
                        }
                    }
                }
        )
    }


    /**
     * Runs on the main thread; each status is matched to a device by hardware id, and statuses
     * whose id has no device are skipped.
     */
    private fun updateDevices(status: ArrayList<ELStatus>) {
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                if (status.size > 0) {
                    status.forEach {
                        val device = viewModel.getDeviceByHwID(it.hardwareId)
                         device?.let { dev ->
                            dev.isArmed = it.isArmed?.get(0)?.value ?: false
                            viewModel.updateDevice(dev)
                        }
                    }
                }
            }
        }
    }


    /**
     * The parameter is named activity but is the Context passed to onAttach; the fragment's own
     * activity property is already set here, which setActionBar relies on.
     */
    override fun onAttach(activity: Context) {
        super.onAttach(activity)

        setActionBar()
    }

    /**
     * Enables the custom action bar view, shows its settings icon and hides its title text; when
     * there is no custom view only the home and back settings change.
     */
    private fun setActionBar() {
        val actionBar = (activity as MainActivity?)!!.supportActionBar
        actionBar?.setDisplayShowCustomEnabled(true)
        val customView = actionBar?.customView

        actionBar?.setHomeButtonEnabled(true) //for back button
        actionBar?.setDisplayShowHomeEnabled(true) //for home button


        customView?.findViewById<ImageView>(R.id.settingsIcon)?.visibility = View.VISIBLE



        customView?.findViewById<TextView>(R.id.myCustomToolbarText)?.visibility = View.GONE

    }


}
