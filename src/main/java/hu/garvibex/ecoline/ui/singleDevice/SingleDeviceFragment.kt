/*
 * Shows one device, chosen by the hwId argument, as a pager page: its name, a background picture,
 * a status text, an unseen-notification badge and a fire button whose background shows the armed
 * state. The state is fetched from ELApiService on resume, on swipe refresh and on a finger lift,
 * and STATUS local broadcasts also update it. A long press fires a user event, shows a loading
 * dialog that the timer bounds, and runs a 60-second frame animation that can resume after a
 * pause. onPause and onDestroy unregister the receiver and unsubscribe from status pushes. onPause
 * also saves a pending start time and sets shouldUpdate, so the next onResume reloads the model
 * and continues any remaining spin.
 */
package hu.garvibex.ecoline.ui.singleDevice

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.droidnet.DroidListener
import com.droidnet.DroidNet
import com.garvibex.elapilibrary.models.ELAuthenticationCredentials
import com.garvibex.elapilibrary.models.ELStatus
import com.garvibex.elapilibrary.services.ELApiService

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.dialogs.LoadingDialog
import hu.garvibex.ecoline.enums.AppInfoParams
import hu.garvibex.ecoline.enums.NotificationTypeEnum
import hu.garvibex.ecoline.helpers.ErrorNameHandle
import hu.garvibex.ecoline.helpers.NetworkHelper
import hu.garvibex.ecoline.helpers.PhoneInfo
import hu.garvibex.ecoline.helpers.ViewPagerHelper
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.managers.DeviceErrorHandle
import hu.garvibex.ecoline.managers.SharedPreferenceHelper
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.NotificationModel
import hu.garvibex.ecoline.models.StatusChangeModel
import hu.garvibex.ecoline.ui.deviceContainer.DeviceContainer
import hu.garvibex.ecoline.ui.deviceSettingsActivity.DeviceSettingsActivity
import hu.garvibex.ecoline.ui.notificationViewPager.NotificationViewPager
import hu.garvibex.ecoline.views.DisplaySizes
import hu.garvibex.ecoline.views.ImageRotation

import java.io.ByteArrayOutputStream
import java.io.File

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.imageResource
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as its own swipe-refresh listener, so a swipe calls onRefresh and fetches the status. It
 * is also registered with DroidNet as a connectivity listener, but its callback has an empty body.
 */
class SingleDeviceFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener,
    DroidListener {



    /**
     * Scoped to this fragment by ViewModelProvider(this). It supplies the device model and its
     * notifications and saves changed models.
     */
    lateinit var viewModel: SingleDeviceViewModel

    private var backgroundImage: ImageView? = null
    private var mainView: View? = null
    private var isFirstRun: Boolean = true
    /**
     * False until the first onPause, which sets it to true, and nothing here resets it. From then
     * on, onResume reloads the model, delays the status fetch and continues any unfinished spin.
     */
    private var shouldUpdate = false
    /**
     * While true, a long press fetches the status instead of firing an event. A status reply or a
     * matching push clears it.
     */
    var shouldUpdateFirst = false
    /**
     * Shared in-memory copy of the device. isArmed null means the state is unknown, and
     * lastStartedTimeStamp marks the last successful fire event.
     */
    var currentDeviceModel: DeviceModel? = null
    private var statusText: TextView? = null
    var refreshLayout: SwipeRefreshLayout? = null
    private var name: TextView? = null
    private var fireEventBtn: ImageView? = null

    lateinit var loadingDialog: Dialog

    private var mDroidNet: DroidNet? = null
    private var notifications: ImageView? = null
    var unSenNotificationCounter: TextView? = null
    /**
     * Set after a successful fire event, so onPause saves the model with its start time. A status
     * push for this device clears it.
     */
    var shouldSaveRemainingTime = false
    /**
     * Replaced on each getDrawableAnimArmed call whose state is not null. That call must run
     * before start() is called on this field.
     */
    lateinit var animationDrawable: AnimationDrawable



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_device_main, container, false)
        Log.e(requireContext().javaClass.simpleName, "onCreateView")
        mainView = root


        backgroundImage = root.findViewById(R.id.mainViewImage)
        statusText = root.findViewById(R.id.mainViewTutorialText)

        statusText?.visibility = View.GONE

        refreshLayout = root.findViewById(R.id.deviceRefreshLayout)
        refreshLayout?.setOnRefreshListener(this)

        unSenNotificationCounter = root.findViewById(R.id.unseenNotification)

        name = root.findViewById(R.id.mainViewDeviceName)
        fireEventBtn = root.findViewById(R.id.mainViewEventIV)

        // Created with an empty message. Only the long-press fire path shows it; the event reply
        // or the timer dismisses it.
        loadingDialog = LoadingDialog.loadingDialog(requireActivity(), "")


        notifications = root.findViewById(R.id.mainViewNotifications)

        // A tap on the bell opens the notification pager activity for all notifications. No device
        // id is passed with it.
        notifications?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, NotificationViewPager::class.java)
                startActivity(intent)
            }

        })

        // Registers this fragment with the shared DroidNet instance. onInternetConnectivityChanged
        // does nothing, so only NetworkHelper checks affect behaviour.
        mDroidNet = DroidNet.getInstance()
        mDroidNet?.addInternetConnectivityListener(this)


        // Returning true consumes every touch on the root. A finger lift starts a refresh and
        // blocks the fire button (until the refresh answers or finds no network) and pager
        // swiping. Any other touch action re-enables them and clears the spinner.
        root.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event != null && event.action == MotionEvent.ACTION_UP) {
                refreshLayout?.isRefreshing = true
                fireEventBtn?.isEnabled = false
                onRefresh()
                DeviceContainer.viewPager.isUserInputEnabled = false

            } else {
                DeviceContainer.viewPager.isUserInputEnabled = true
                refreshLayout?.isRefreshing = false
                fireEventBtn?.isEnabled = true
            }
            return@OnTouchListener true
        })

        // Tick counter that the timer shares with the long-press handler. The handler resets it to
        // 0 before each start, so every dialog gets the full run of ticks.
        var i = 0
        // Ticks about once per second. The 25th tick cancels the timer and dismisses the loading
        // dialog, or onFinish does when the last tick is skipped, which bounds how long the dialog
        // can stay up without a reply.
        timer = object : CountDownTimer(25000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                i++
                if (i == 25) {
                    timer.cancel()
                    loadingDialog.dismiss()
                }
            }

            override fun onFinish() {
                i = 0
                loadingDialog.dismiss()
            }
        }


        viewModel = ViewModelProvider(this).get(SingleDeviceViewModel::class.java)

        // hwId comes from createInstance. Without it, currentDeviceModel stays null and most
        // methods below return early or skip their work.
        if (arguments != null) {
            if (requireArguments().containsKey("hwId")) {
                val hwId = requireArguments().getString("hwId")
                // set current from viewModel
                currentDeviceModel = viewModel.getSingleDevice(hwId!!)
                Log.e(
                    "loaded device count->",
                    currentDeviceModel.toString()
                )

                // Only the first page created while the flag is raised writes the current position
                // back and lowers the flag.
                if (ViewPagerHelper.isSetPositionProcessing.value!!) {
                    ViewPagerHelper.currentPosition.value =
                        ViewPagerHelper.currentPosition.value!!
                    ViewPagerHelper.isSetPositionProcessing.value = false
                }


            }
        }

        // Uses the size returned for SCREEN_WIDTH as the image height, so the picture area is as
        // tall as that size.
        val height = DisplaySizes.getDisplaySize(requireContext(), DisplaySizes.SCREEN_WIDTH)
        backgroundImage?.layoutParams?.height = height
        backgroundImage?.requestLayout()
        // Applies the device's stored rotation angle, or 0 when no model was loaded.
        ImageRotation.rotateImage(
            backgroundImage,
            currentDeviceModel?.deviceImageRotationAngel ?: 0,
            height,
            null,
            true
        )

        // Each new notification list for this device is passed to getUnseenNotificationCount. The
        // resulting count drives the badge: above zero it is shown with the number, and at zero it
        // is hidden.
        if(currentDeviceModel!= null){
            val list = viewModel.getListByDevice(currentDeviceModel?.hardwareId!!)
            list?.observe(viewLifecycleOwner, object : Observer<List<NotificationModel>> {
                override fun onChanged(t: List<NotificationModel>) {
                    var mutableList = ArrayList(t)
                    viewModel.getUnseenNotificationCount(mutableList)
                        ?.observe(viewLifecycleOwner, object : Observer<Int> {
                            override fun onChanged(t: Int) {
                                if(t > 0){
                                    unSenNotificationCounter?.text = t.toString()
                                    unSenNotificationCounter?.visibility = View.VISIBLE
                                } else {
                                    unSenNotificationCounter?.visibility = View.GONE
                                }
                            }
                        })
                }
            })
        }



        setUpView(currentDeviceModel)


        // There are three cases. With no network, the status fetch only shows the offline text and
        // re-enables the button, and shouldUpdateFirst forces a fetch on the next press. With an
        // unknown state or a pending fetch, the status is fetched again. Otherwise the event is
        // fired; for example, with isArmed true and the network up, the phone vibrates, the dialog
        // shows and fireUserEvent is sent.
        fireEventBtn?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                var isNetworkAvailable = NetworkHelper.isNetworkAvailable(requireContext())

                if (!isNetworkAvailable) {
                    getDeviceStatus()
                    refreshLayout?.isRefreshing = true
                    shouldUpdateFirst = true
                    setStatusText(null)
                    Toast.makeText(
                        context,
                        getString(R.string.no_network_available),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Clears the spinner after 10 seconds whether or not a status reply has come
                    // back.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            refreshLayout?.isRefreshing = false
                        }

                    }, 10000)
                } else if (currentDeviceModel?.isArmed == null || shouldUpdateFirst) {
                    getDeviceStatus()
                    setStatusText(null)
                    refreshLayout?.isRefreshing = true
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            refreshLayout?.isRefreshing = false
                        }

                    }, 10000)
                } else {
                    val modelName: String = PhoneInfo.getDeviceInfo(AppInfoParams.MODEL)
                    setVibrate()

                    loadingDialog.show()
                    i = 0
                    timer.start()

                    if (!shouldUpdateFirst) {
                        val userCredentials = ELAuthenticationCredentials()
                        userCredentials.appId =
                            AndroidAppIDManager.getAppID(requireContext())
                        userCredentials.hardwareId = currentDeviceModel?.hardwareId!!
                        userCredentials.phoneModelName = modelName

                        // An error list that is not empty is passed to ErrorNameHandle. An empty
                        // or null list counts as success and starts the 60-second spin.
                        ELApiService.fireUserEvent(userCredentials,
                            { errros ->

                                loadingDialog.dismiss()
                                timer.cancel()

                                if (errros != null && errros.isNotEmpty()) {
                                    if (errros.size > 0) {
                                        context?.let { ErrorNameHandle.getErrorName(it, errros) }
                                    }

                                } else {
                                    // shouldContinueAnimation reads this to work out how much of
                                    // the spin is left after a pause.
                                    currentDeviceModel?.lastStartedTimeStamp =
                                        System.currentTimeMillis()
                                    // The start time is also stored in the default preferences
                                    // under the hardwareId key, beside the in-memory model, while
                                    // the fragment is still attached.
                                    context?.let {
                                        SharedPreferenceHelper.defaultPrefs(it).edit()
                                            .putLong(
                                                currentDeviceModel?.hardwareId!!,
                                                System.currentTimeMillis()
                                            ).apply()
                                    }
                                    shouldSaveRemainingTime = true

                                    // An unknown state falls back to false, which picks the
                                    // disarmed frame set.
                                    var isArmed = currentDeviceModel?.isArmed ?: false

                                    getDrawableAnimArmed(isArmed,true)
                                    animationDrawable.start()

                                    // After 60000 ms, matching the window in
                                    // shouldContinueAnimation, the animation is stopped.
                                    // resetBackground then replaces it with the static image for
                                    // the state at that moment.
                                    Handler().postDelayed(object : Runnable {
                                        override fun run() {
                                            getDrawableAnimArmed(false,false)


                                            resetBackground(currentDeviceModel?.isArmed)

                                        }
                                    }, 60000)
                                }
                            })
                    }
                }

                // Returning true consumes the long press.
                return true
            }
        })

        setActionBar()

        return root
    }

    /**
     * Handles STATUS local broadcasts whose data extra is a JSON string. The notification check
     * and the states check run one after the other on the same payload, and each acts only when
     * the hardware id matches this page's device.
     */
    private val silentPushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.action == "STATUS") {
                    val silentJsonString = intent.getStringExtra("data")

                    Log.e(TAG, "silentPushReceiver")
                    val jsonObject = JSONObject(silentJsonString ?: "")
                    var notModel =
                        NotificationModel.createNotification(JSONObject(silentJsonString))

                    // A CIDT notification for this device clears the start time so no spin
                    // resumes, stops the animation and shows the static image for the current
                    // state.
                    if (notModel?.type == NotificationTypeEnum.CIDT.value) {
                        NotificationModel.createSecuritySystemContactId(notModel.message)
                        if(currentDeviceModel?.hardwareId == notModel.hardwareId){
                            currentDeviceModel?.lastStartedTimeStamp = null
                            getDrawableAnimArmed(currentDeviceModel?.isArmed, false)
                            resetBackground(currentDeviceModel?.isArmed)
                        }
                    }

                    if (jsonObject.has("states")) {
                        val value = jsonObject.getString("states")
                        val statArr = JSONArray(value)

                        Log.e(TAG, "receiver status")

                        // A status change for this device redraws the text and button. It also
                        // cancels the pending save, the resumable spin and the forced fetch. The
                        // model is saved only when the armed value really changed.
                        val statusModel = StatusChangeModel.createStatusChange(silentJsonString)

                        if (statusModel != null) {
                            if (currentDeviceModel?.hardwareId == statusModel.hwID) {
                                setImageAndText(statusModel.value)

                                shouldSaveRemainingTime = false
                                currentDeviceModel?.lastStartedTimeStamp = null
                                shouldUpdateFirst = false

                                if (currentDeviceModel != null) {
                                    if (currentDeviceModel?.isArmed != statusModel.value) {
                                        currentDeviceModel?.isArmed = statusModel.value
                                        resetBackground(currentDeviceModel?.isArmed)
                                        viewModel.updateDevice(currentDeviceModel!!)
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * The receiver is registered here and unregistered in onPause, so pushes are handled only
     * while the page is resumed.
     */
    override fun onResume() {
        super.onResume()


        Log.e(requireContext().javaClass.simpleName, "onResume")
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(silentPushReceiver, IntentFilter("STATUS"))


        // An unknown state triggers a server fetch; a known one redraws the button and, at the
        // first showing, is fetched too (a resume after a pause fetches it below).
        if (currentDeviceModel?.isArmed == null) {
            getDeviceStatus()
            Log.e(TAG, "onResume null dev")
        } else {
            if (currentDeviceModel != null) {
                fireEventBtn?.backgroundDrawable = ContextCompat.getDrawable(requireContext(),setCorrectImage(currentDeviceModel?.isArmed))
            }
            if (!shouldUpdate) getDeviceStatus()

        }

        Log.e(TAG, "onResume status")
        Log.e(TAG, currentDeviceModel?.isArmed.toString())


        // Runs after a pause. Reloading the model picks up the saved start time. For example, a
        // press 20000 ms before the resume leaves continueAnim(40000). The status fetch waits 200
        // ms.
        if (shouldUpdate) {
            currentDeviceModel = viewModel.getSingleDevice(arguments?.getString("hwId")!!)
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    getDeviceStatus()
                    Log.e(TAG, "onPause shouldUpdate")
                }
            }, 200)

            if (currentDeviceModel != null) {
                var time = shouldContinueAnimation(currentDeviceModel!!)
                Log.e("time to spin", time.toString())
                if (time > 0) {
                    Log.e("time to spin", time.toString())
                    continueAnim(time)
                }

                setUpView(currentDeviceModel)
            }
        }

    }

    /**
     * Sends the status-push unsubscribe through stopChanges, as onPause also does.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(silentPushReceiver)
        stopChanges()
    }

    /**
     * Redrawing the static image replaces any running animation. The model is saved only when a
     * fire event is waiting to be stored.
     */
    override fun onPause() {
        super.onPause()
        Log.e("onPause", "onPause")
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(silentPushReceiver)

        fireEventBtn?.backgroundDrawable = ContextCompat.getDrawable(requireContext(),setCorrectImage(currentDeviceModel?.isArmed))
        stopChanges()
        if (shouldSaveRemainingTime) {
            viewModel.updateDevice(currentDeviceModel!!)
            shouldSaveRemainingTime = false
        }
        shouldUpdate = true
    }

    /**
     * Does nothing once the fragment is detached, so delayed runnables can call it safely after
     * the page has left.
     */
    fun resetBackground(state: Boolean?) {
        if (context != null) {
            var correctImage = setCorrectImage(state)
            fireEventBtn?.backgroundDrawable = ContextCompat.getDrawable(requireContext(),correctImage)
        }
    }

    /**
     * Created in onCreateView and started only by the long-press fire path.
     */
    lateinit var timer: CountDownTimer

    // isArmed selects the armed or disarmed frame set,
    // isStart starts (true) or stops (false) the animation
    fun getDrawableAnimArmed(isArmed: Boolean? = false, isStart: Boolean) {
        // A null state leaves the button and the last animation as they are. Otherwise 36 frames,
        // named anim_armed1..36 or anim_disarmed1..36, are loaded at 41 ms each, which loops about
        // every 1476 ms.
        if (isArmed != null) {
            val state = if (isArmed) "" else "dis"
            animationDrawable = AnimationDrawable()
            if ((context) == null) {
                return
            }
            for (i in (1..36)) {
                animationDrawable.addFrame(
                    ContextCompat.getDrawable(
                        requireContext(),
                        resources.getIdentifier(
                            "anim_${state}armed$i",
                            "drawable",
                            requireContext().getPackageName()
                        )
                    )!!,
                    41
                )
            }
            animationDrawable.setOneShot(false)


            fireEventBtn?.backgroundDrawable = animationDrawable

            if (isStart) {
                animationDrawable.start()
            } else {
                animationDrawable.stop()
            }
        }
    }

    /**
     * Updates the text and the static button image together from one pushed state.
     */
    private fun setImageAndText(value: Boolean?) {
        setStatusText(value)

        fireEventBtn?.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(),setCorrectImage(value)))


    }

    /**
     * Rotates the image about the centre of its drawable bounds. The MATRIX scale type is needed,
     * or imageMatrix would not be applied.
     */
    private fun rotateImage(degree: Float, imageView: ImageView) {
        val matrix = Matrix()
        imageView.scaleType = ImageView.ScaleType.MATRIX   //required
        val handWidth = imageView.drawable.bounds.width() / 2f
        val handHeight = imageView.drawable.bounds.height() / 2f
        matrix.postRotate(degree, handWidth, handHeight)
        imageView.imageMatrix = matrix
    }

    /**
     * Loops the current state's frames, then stops them and restores the static image after time
     * ms, the part of the 60-second window still left.
     */
    private fun continueAnim(time: Long) {
        var isArmed = currentDeviceModel?.isArmed ?: false
        getDrawableAnimArmed(isArmed,true)
        animationDrawable.start()

        Handler().postDelayed(object : Runnable {
            override fun run() {
                getDrawableAnimArmed(currentDeviceModel?.isArmed ?: false,false)

                resetBackground(currentDeviceModel?.isArmed)
            }
        }, time)
    }

    /**
     * This runs before onCreateView, so the views and the model are still null here and
     * setStatusText changes nothing on the first attach. The host activity must be a MainActivity
     * for setActionBar.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setActionBar()

        setStatusText(currentDeviceModel?.isArmed)

    }

    /**
     * Shows the settings icon in the activity's custom action bar. A tap opens
     * DeviceSettingsActivity with request code 999 for the device at the pager's current item in
     * getAllDeviceSimple, and onActivityResult handles the result.
     */
    private fun setActionBar() {
        val mActionBar = (activity as MainActivity).supportActionBar
        val mCustomView = mActionBar?.customView
        mActionBar?.setHomeButtonEnabled(true)
        mActionBar?.setDisplayShowHomeEnabled(true)

        var settingsIconImg = mCustomView?.findViewById<ImageView>(R.id.settingsIcon)
        settingsIconImg?.visibility = View.VISIBLE

        settingsIconImg?.imageResource =
            R.drawable.settings_icon

        settingsIconImg?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var hwId = arguments?.getString("hwId")
                val bundle = Bundle()
                var tempDeviceModel = viewModel.getAllDeviceSimple()
                    ?.get(DeviceContainer.viewPager.currentItem)
                var pagerHwId = ViewPagerHelper.devicesHwIdList[0]
                if (ViewPagerHelper.currentPosition.value!! > -1) {
                    pagerHwId =
                        ViewPagerHelper.devicesHwIdList[ViewPagerHelper.currentPosition.value!!]
                }

                startActivityForResult(
                    Intent(requireContext(), DeviceSettingsActivity::class.java).putExtra(
                        "hwId",
                        tempDeviceModel?.hardwareId
                    ), 999
                )
            }

        })
    }

    /**
     * Vibrates as a 500 ms one-shot on API 26 and above, and for 1000 ms on older versions.
     */
    fun setVibrate() {
        val v = requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v!!.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            v!!.vibrate(1000)
        }
    }

    /**
     * The name falls back to the literal "null name". A background file matching the hardware id
     * is preferred over the default image, and an empty id leaves the current image in place.
     */
    private fun setUpView(deviceModel: DeviceModel?) {
        name?.text = deviceModel?.deviceName ?: "null name"


        if (currentDeviceModel != null) {
            if (currentDeviceModel?.hardwareId != "") {
                backgroundImage?.setImageDrawable(null)

                var file = getBackground(currentDeviceModel?.hardwareId!!)

                if (file != null && file.exists()) {
                    backgroundImage?.setImageURI(file.toUri())
                } else {
                    setWallpaperToDefault()
                }
            }
        }

        val height = DisplaySizes.getDisplaySize(requireContext(), DisplaySizes.SCREEN_WIDTH)
        ImageRotation.rotateImage(
            backgroundImage,
            currentDeviceModel?.deviceImageRotationAngel ?: 0,
            height,
            null,
            true
        )

        setStatusText(currentDeviceModel?.isArmed)
    }

    /**
     * Returns the first file in the app's external Pictures folder whose name contains hwId, in
     * the order listFiles gives. It returns null when detached, when nothing matches or when
     * listFiles yields null.
     */
    private fun getBackground(hwId: String): File? {
        if ((context) == null) {
            return null
        }
        val folder = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        folder!!.listFiles()?.forEach {
            if (it.name.contains(hwId)) {
                return it
            }
        }

        return null
    }

    /**
     * Asks the server for this single device's status. It is skipped when detached or without a
     * model. Offline, it shows the refresh image and the offline text and re-enables the button,
     * with no request sent. The phone name here joins manufacturer and model, while the fire and
     * unsubscribe calls send only the model.
     */
    fun getDeviceStatus() {
        Log.e(TAG, "getDeviceStatus")
        if ((context) == null) {
            return
        }
        if (currentDeviceModel == null) {
            return
        }
        refreshLayout?.isRefreshing = true
        lateinit var userCredentials: ELAuthenticationCredentials

        var isNetworkAvailable = NetworkHelper.isNetworkAvailable(requireContext())

        if (!isNetworkAvailable) {
            var correctDefImg = setCorrectImage(null, true)

            statusText?.text = getString(R.string.no_network_available)

            fireEventBtn?.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(),correctDefImg))

            refreshLayout?.isRefreshing = false
            fireEventBtn?.isEnabled = true
            return
        }

        userCredentials = ELAuthenticationCredentials()
        userCredentials.hardwareId = currentDeviceModel?.hardwareId!!
        userCredentials.appId = AndroidAppIDManager.getAppID(requireContext())
        userCredentials.phoneModelName =
            "${PhoneInfo.getDeviceInfo(AppInfoParams.MANUFACTURE)}${
                PhoneInfo.getDeviceInfo(
                    AppInfoParams.MODEL
                )
            }"


        val hardwareIds = arrayListOf(currentDeviceModel?.hardwareId!!)

        ELApiService.getStatuses(userCredentials, hardwareIds,
            { statuses, errors ->
                refreshLayout?.isRefreshing = false
                fireEventBtn?.isEnabled = true
                shouldUpdateFirst = false
                // Only the first status is read, matching the single id that was requested.
                if (statuses != null) {

                    updateDevice(statuses)
                    Log.e(TAG, "getDeviceStatus update device")

                    val stats = statuses[0].isArmed?.get(0)?.value

                    currentDeviceModel?.isArmed = stats

                    val hasError: Boolean =
                        statuses[0].errros != null && (statuses[0].errros?.size ?: 0) > 0


                    // Any device error forces the refresh image, whatever the armed value.
                    val correctImage = setCorrectImage(stats, hasError = hasError)


                    if (context != null) {
                        fireEventBtn?.backgroundDrawable = ContextCompat.getDrawable(requireContext(),correctImage)
                        // On a device error the error text set by updateDevice stays.
                        setStatusText(if (hasError) null else stats)
                        if (currentDeviceModel != null) {
                            var time = shouldContinueAnimation(currentDeviceModel!!)

                            if (time > 0) {
                                continueAnim(time)
                            }
                        }
                    }


                } else if (errors != null && errors.size > 0) {
                    refreshLayout?.isRefreshing = false
                }
            })
    }

    /**
     * Saves the first status into the model. On a device error it shows the error's readable text
     * and the refresh image, sets the state to unknown and saves it. Otherwise it saves only when
     * the armed value changed.
     */
    private fun updateDevice(statuses: ArrayList<ELStatus>?) {
        if (statuses != null) {
            Log.e(TAG, "updateDevice")
            if (statuses.size > 0) {
                // has error
                if (statuses[0].errros != null && statuses[0].errros!!.size > 0) {
                    context?.let {
                        var niceName = statuses[0].errros!![0].code
                        val errorCodeText = DeviceErrorHandle.getErrorNiceName(requireContext(),
                                niceName)
                        statusText?.text = getString(errorCodeText)
                        fireEventBtn?.backgroundDrawable = ContextCompat.getDrawable(requireContext(),R.drawable.armed_full_refresh_house)


                    }
                    currentDeviceModel?.isArmed = null
                    currentDeviceModel?.let {
                        viewModel.updateDevice(it)
                    }

                } else {
                    val stats = statuses[0].isArmed?.get(0)?.value
                    if (currentDeviceModel?.isArmed != stats) {
                        currentDeviceModel?.isArmed = stats

                        currentDeviceModel?.let {
                            viewModel.updateDevice(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * null or an error maps to the refresh image, true to house_disarmed and false to house_armed,
     * matching the push-to-arm and push-to-disarm texts in setStatusText.
     */
    private fun setCorrectImage(stat: Boolean?, hasError: Boolean = false): Int {

        return if (stat == null || hasError) {
            R.drawable.armed_full_refresh_house
        } else if (stat == true) {
            R.drawable.house_disarmed
        } else if (stat == false) {
            R.drawable.house_armed
        } else {
            0
        }
    }

    /**
     * Inserts the bitmap into the shared MediaStore images with the title "Title". It returns the
     * parsed Uri, or null when the insert gives no path.
     */
    fun getImageUri(inContext: Context, inImage: Bitmap): Uri? {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(
            inContext.getContentResolver(),
            inImage,
            "Title",
            null
        )
        return path?.let { Uri.parse(it) }
    }

    /**
     * A 999 result marked "deleted" navigates back to the start screen. A result with hasNewImage
     * refreshes the pager adapter and reloads this page's background.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 999 && data != null && (data!!.getStringExtra(
                "hasDeleted"
            ) == "deleted")
        ) {
            findNavController().navigate(R.id.nav_start_controller)

        } else if (data != null && data!!.getBooleanExtra("hasNewImage", false)) {
            val index = viewModel.getAllDeviceSimple()?.indexOf(currentDeviceModel)
            DeviceContainer.viewPagerAdapter.notifyDataSetChanged()

            setBGFromFIle()
        }
    }

    /**
     * Returns the milliseconds left in the 60000 ms spin window after the last fire event, or 0.
     * For example, a start 15000 ms ago gives 45000, and one 70000 ms ago gives 0.
     */
    private fun shouldContinueAnimation(dev: DeviceModel): Long {
        if (dev.lastStartedTimeStamp == null) {
            return 0
        }
        val actualTime = System.currentTimeMillis()
        var sharedLastStartTime = SharedPreferenceHelper.defaultPrefs(requireContext())
            .getLong(
                dev.hardwareId,
                0
            )
        val lastStartedTimeStamp = dev.lastStartedTimeStamp ?: actualTime
        var sinceCommand = actualTime - lastStartedTimeStamp
        val speed = 60000
        sinceCommand = speed - sinceCommand


        if (sinceCommand > 0) {
            return sinceCommand
        }
        return 0
    }

    /**
     * Shows the bundled def_image. It does nothing visible when the fragment is detached.
     */
    private fun setWallpaperToDefault() {
        backgroundImage?.setImageDrawable(context?.getDrawable(R.drawable.def_image))
    }

    /**
     * Unsubscribes this device from status pushes, using the model name only. It is skipped when
     * no model is loaded.
     */
    private fun stopChanges() {
        if (currentDeviceModel == null) {
            return
        }
        val modelName: String = PhoneInfo.getDeviceInfo(AppInfoParams.MODEL)
        val userCredentials = ELAuthenticationCredentials()
        userCredentials.appId = AndroidAppIDManager.getAppID(requireContext())
        userCredentials.hardwareId = currentDeviceModel?.hardwareId!!
        userCredentials.phoneModelName = modelName

        // An error that arrives after the fragment has left (onDestroy sends this) is not shown.
        ELApiService.unsubscribeStatusPush(userCredentials, {
            if (it != null) {
                context?.let { c -> ErrorNameHandle.getErrorName(c, it!!) }
            }
        })
    }


    /**
     * Always makes the text visible. Offline, the offline text is written first; a null state then
     * keeps whatever text is present, such as that text or a device error. true shows push-to-arm
     * and false shows push-to-disarm.
     */
    fun setStatusText(state: Boolean?) {
        statusText?.visibility = View.VISIBLE

        if ((context) != null) {
            var isNetworkAvailable =
                NetworkHelper.isNetworkAvailable(requireContext())

            if (!isNetworkAvailable) {
                statusText?.text = getString(R.string.no_network_available)
            }
        }

        if (state == null) {
            return
        } else if (state) {
            statusText?.text = getString(R.string.device_status_push_to_arm)
        } else {
            statusText?.text = getString(R.string.device_status_push_to_disarm)
        }
    }

    override fun onInternetConnectivityChanged(isConnected: Boolean) {

    }

    /**
     * Called by the swipe gesture and by the root's finger-lift handler.
     */
    override fun onRefresh() {
        Log.e(TAG, "onRefresh status")
        getDeviceStatus()
    }

    /**
     * Clears the image first, so the same file Uri is loaded again after the settings screen
     * replaces the picture.
     */
    private fun setBGFromFIle() {
        var file = getBackground(currentDeviceModel?.hardwareId!!)
        backgroundImage?.setImageDrawable(null)


        if (file != null && file.exists()) {
            backgroundImage?.invalidate()
            backgroundImage?.requestLayout()

            backgroundImage?.setImageURI(file.toUri())
        } else {
            setWallpaperToDefault()
        }
    }

    companion object {
        private const val TAG = "SingleDeviceFragment"

        /**
         * Stores hwId in the arguments, where onCreateView and the post-pause onResume read it.
         */
        fun createInstance(hwId: String): SingleDeviceFragment {
            val fragment = SingleDeviceFragment()
            val args = Bundle()
            args.putString("hwId", hwId)
            fragment.arguments = args
            return fragment
        }
    }
}
