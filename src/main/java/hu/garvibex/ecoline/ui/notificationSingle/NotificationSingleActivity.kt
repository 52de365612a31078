/*
 * Shows the details of one stored notification chosen by the integer "notificationId" intent
 * extra, in the user's saved language. onCreate applies the locale, inflates the layout and caches
 * its views, then loads the notification and its device through the view model. setUpView reveals
 * the one layout group matching the notification type and fills it from the parsed message. The
 * header shows the device name, a formatted date and a short message built by
 * getFormattedMessages. The group views and text views are shared fields written only after the
 * layout has been inflated.
 */
package hu.garvibex.ecoline.ui.notificationSingle

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.databases.repositories.DeviceTypeRepository
import hu.garvibex.ecoline.enums.NotificationTypeEnum
import hu.garvibex.ecoline.extensions.toNotificationType
import hu.garvibex.ecoline.helpers.MyContextWrapper
import hu.garvibex.ecoline.managers.SharedPreferenceHelper
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.NotificationModel
import hu.garvibex.ecoline.models.SecuritySystemContactId
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationSingleActivity: AppCompatActivity() {

    lateinit var viewModel: NotificationSingleViewModel

    /**
     * Assigned inside the coroutine started in onCreate, so it stays null until loading finishes
     * or when the intent has no extras.
     */
    var selectedNotification: NotificationModel? = null
    var currentDeviceModel: DeviceModel? = null

    /**
     * Only setUpView changes the visibility of these groups, and it only ever sets VISIBLE.
     */
    private var securitySystemGroup: Group? = null
    var titleView: TextView? = null
    var date: TextView? = null
    var shortDesc: TextView? = null
    private var fullContactIdValue: TextView? = null
    private var accountNumberValue: TextView? = null
    private var eventValue: TextView? = null
    private var partitionValue: TextView? = null
    private var zoneValue: TextView? = null

    private var inputGroup: Group? = null

    private var controlGroup: Group? = null
    private var notificationSingleControlValue: TextView? = null

    private var smsGroup: Group? = null

    var controlDeviceNameValue: TextView? = null
    private var smsMessageValue: TextView? = null
    private var phoneNumberValue: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "LANGUAGE" preference, defaulting to "en", becomes the default locale and the
        // resource configuration before setContentView, so the inflated layout and later getString
        // calls resolve in that language.
        val pref = SharedPreferenceHelper.defaultPrefs(applicationContext)
        val lang = pref.getString("LANGUAGE", "en") as String
        Log.e("bugreportlng->", lang)
        val locale = Locale(lang)
        val conf = Configuration(resources.configuration)
        Locale.setDefault(locale)
        conf.setLocale(locale)
        baseContext.resources.updateConfiguration(conf,
                baseContext.resources.displayMetrics)

        setContentView(R.layout.activity_notification_single)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            with(it) {
                setHomeButtonEnabled(true)
                setDisplayHomeAsUpEnabled(true)
                title = ""
            }
        }

        // These lookups must follow setContentView; before inflation there is no view to find.
        titleView = findViewById(R.id.notificationSingleTitle)
        date = findViewById(R.id.notificationSingleDate)
        shortDesc = findViewById(R.id.notificationSingleShortDesc)

        //CID
        fullContactIdValue = findViewById(R.id.notificationSingleFullContactIdValue)
        accountNumberValue = findViewById(R.id.notificationSingleAccountNumberValue)
        eventValue = findViewById(R.id.notificationSingleEventValue)
        partitionValue = findViewById(R.id.notificationSinglePartitionValue)
        zoneValue = findViewById(R.id.notificationSingleZoneValue)

        //control
        notificationSingleControlValue = findViewById(R.id.notificationSingleControlValue)

        //sms
        smsMessageValue = findViewById(R.id.notificationSingleSmsMessageValue)
        phoneNumberValue = findViewById(R.id.notificationSinglePhoneNumberValue)
        controlDeviceNameValue = findViewById(R.id.notificationSingleControlDeviceValue)

        smsGroup = findViewById(R.id.smsGroup)
        controlGroup = findViewById(R.id.controlGroup)
        inputGroup = findViewById(R.id.inputGroup)
        securitySystemGroup = findViewById(R.id.securitySystemGroup)

        // Created before the coroutine below, which reads it.
        viewModel = ViewModelProvider(this).get(NotificationSingleViewModel::class.java)

        // Without extras nothing is loaded and the header stays empty. A missing "notificationId"
        // key makes getInt return 0.
        intent.extras?.let { extras ->
            GlobalScope.launch {
                // Everything runs on the main dispatcher, so the view writes and setUpView happen
                // on the UI thread.
                withContext(Dispatchers.Main){
                    val bundleId = extras.getInt("notificationId")
                    selectedNotification = viewModel.getNotificationById(bundleId)

                    // The notification must exist and must carry a hardware id; otherwise the
                    // non-null assertions here and on the device lookup throw.
                    setUpView(selectedNotification!!)

                    currentDeviceModel = viewModel.getDeviceByHwId(selectedNotification?.hardwareId!!)

                    titleView?.text = (currentDeviceModel?.deviceName)
                    date?.text = timestampToDateString(selectedNotification?.timestamp)
                    shortDesc?.text = getFormattedMessages(selectedNotification)
                    Log.e("notification->", selectedNotification.toString())
                }
            }
        }
    }

    /**
     * Runs before onCreate and wraps the base context with the language code that MyContextWrapper
     * reads from the incoming context.
     */
    override fun attachBaseContext(newBase: Context?) {
        val language = MyContextWrapper.getLanguageCode(newBase!!)
        val context = MyContextWrapper.wrap(newBase, language)
        super.attachBaseContext(context);
    }

    override fun onResume() {
        super.onResume()

        MyContextWrapper.localizationUpdate(applicationContext)
    }

    /**
     * Chooses a branch by mapping the raw type string through toNotificationType, and fills only
     * the views of that branch. Types not listed here leave every group at its layout visibility.
     * For ZINT the input number is written into zoneValue, the same view used for the CID zone.
     */
    internal fun setUpView(model: NotificationModel) {
        Log.e("view item->", model.toString())
        when (model.type.toNotificationType()) {
            NotificationTypeEnum.CIDT -> { //show CID
                // When parsing returns null, each toString below produces the text "null" rather
                // than an empty field.
                val item = NotificationModel.createSecuritySystemContactId(model.message)

                securitySystemGroup?.visibility = View.VISIBLE

                fullContactIdValue?.text = separatedEventCode(item)
                eventValue?.text = getItemCode(item)
                accountNumberValue?.text = item?.accountNumber.toString()
                partitionValue?.text = item?.partitionNumber.toString()
                zoneValue?.text = item?.zoneNumber.toString()
            }
            NotificationTypeEnum.ZINT -> { //show input
                val item = NotificationModel.createInputInfo(model.message)

                inputGroup?.visibility = View.VISIBLE

                zoneValue?.text = item?.inputNumber.toString()

            }
            NotificationTypeEnum.UCM -> { //show control
                val item = NotificationModel.createControlInfo(model.message)

                controlGroup?.visibility = View.VISIBLE

                notificationSingleControlValue?.text = item?.name

                // The full device type name is filled in later by this separate coroutine. A
                // missing mobile name is looked up as an empty short name, and an unmatched lookup
                // leaves the text null.
                val deviceTypesRepository = DeviceTypeRepository(application)
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        var deviceType = deviceTypesRepository.getByShortName(item?.mobileName ?: "")
                        Log.e("find sdev", deviceType.toString())
                        controlDeviceNameValue?.text = deviceType?.fullName
                    }

                }

                val getniceName = viewModel.getNicePhoneName(item?.mobileName ?: "")
                Log.e("get name", getniceName!!)
                Log.e("saved mobile type name", item?.mobileName?:"")
            }
            NotificationTypeEnum.SMSF -> { //show sms
                val item = NotificationModel.createSMSInfo(model.message)

                smsGroup?.visibility = View.VISIBLE

                smsMessageValue?.text = item?.message
                phoneNumberValue?.text = item?.phoneNumber
            }
            else -> {
            }
        }
    }

    /**
     * Joins the five CID fields with single spaces, for example account 1234, qualifier 1, code
     * 130, partition 1 and zone 15 give "1234 1 130 1 15". A null item gives an empty string.
     */
    private fun separatedEventCode(item:SecuritySystemContactId?):String{
        return if (item!= null) {
            ("${item.accountNumber} " +
                    "${item.eventQualifier} " +
                    "${item.eventCode} " +
                    "${item.partitionNumber} " +
                    "${item.zoneNumber}")
        } else {
            ""
        }
    }

    /**
     * Only the qualifier and the event code, so the same example gives "1 130".
     */
    private fun getItemCode(item:SecuritySystemContactId?):String{

        return if (item != null) {
            "${item.eventQualifier} ${item.eventCode}"
        }
        else{
            ""
        }
    }

    /**
     * finish closes this screen, which returns to whatever activity lies below it on the back
     * stack.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return false
    }

    /**
     * An empty or null timestamp returns null, which leaves the date view blank.
     */
    internal fun timestampToDateString(ts: String?): String? {
        if (ts == "" || ts == null) {
            return null
        }
        // The pattern prints year, month and day separated by a dot and a space, then a 24-hour
        // time, in the current default locale.
        val sdf = SimpleDateFormat("yyyy. MM. dd. HH:mm", Locale.getDefault())
        // A 12-character timestamp counts hundredths of a second and is scaled up to epoch
        // milliseconds, so "123456789000" becomes 1234567890000. Any other length is used as
        // milliseconds directly. A non-numeric value makes toLong throw.
        val netDate = Date(if (ts!!.length == 12) (ts.toLong()*10) else ts.toLong())
        return sdf.format(netDate)
    }

    /**
     * Compares the raw type string against each enum value and builds the message from the parsed
     * payload. For ZINT and CIDT, helper methods resolve a string resource id from the parsed data
     * using the app's resources and package name. That id must be found, otherwise the assertion
     * throws.
     */
    internal fun getFormattedMessages(model: NotificationModel?): String? {
        if (model == null) {
            return null
        }
        val type = model.type
        if (type == NotificationTypeEnum.UCM.value) {
            val info = NotificationModel.createControlInfo(model.message)
            return getString(R.string.notification_control_type, info?.command)
        } else if (type == NotificationTypeEnum.SMSF.value) {
            val info = NotificationModel.createSMSInfo(model.message)
            return getString(R.string.notification_control_type, info?.phoneNumber)
        } else if (type == NotificationTypeEnum.ZINT.value) {
            val info = NotificationModel.createInputInfo(model.message)
            val messageId = NotificationModel.getFormattedZintString(info, applicationContext.resources, applicationContext.packageName)!!
            return getString(messageId, info?.inputNumber)
        } else if (type == NotificationTypeEnum.CIDT.value) {
            val info = NotificationModel.createSecuritySystemContactId(model.message)
            val messageId = NotificationModel.getFormattedEventString(info, applicationContext.resources, applicationContext.packageName)!!
            return getString(messageId)
        } else if (type == NotificationTypeEnum.STATES_CHANGES.value) {
            // state changes have no formatted message
        }
        // Reached for STATES_CHANGES and for any unmatched type, so the header then shows an empty
        // message.
        return ""
    }

}
