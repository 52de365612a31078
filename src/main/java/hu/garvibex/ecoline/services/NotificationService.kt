/*
 * Receives Firebase push messages, turns each data payload into a NotificationModel and passes it
 * on in several ways. A payload is stored in the notification repository unless it is a state
 * change, and it updates the matching device row while DeviceContainer is not showing.
 * State-change and CIDT payloads are broadcast inside the app, and UCM, SMSF, ZINT and CIDT
 * payloads are shown as system notifications. onMessageReceived creates the channel before
 * setNotificationByType, which calls createNotification, which builds its text through
 * getFormattedMessages after switching resources to the saved language. Repository work and
 * posting run in GlobalScope coroutines, so they finish after onMessageReceived returns.
 */
package hu.garvibex.ecoline.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvibex.elapilibrary.services.ELApiService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.databases.repositories.NotificationRepository
import hu.garvibex.ecoline.enums.NotificationTypeEnum
import hu.garvibex.ecoline.helpers.MyContextWrapper
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.managers.SharedPreferenceHelper
import hu.garvibex.ecoline.models.NotificationModel
import hu.garvibex.ecoline.models.StatusChangeModel
import hu.garvibex.ecoline.ui.deviceContainer.DeviceContainer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NotificationService : FirebaseMessagingService() {

    /**
     * Shared by createNotificationChannel and the notification builder, so posted notifications
     * land in the channel registered here on API 26+.
     */
    val CHANNEL_ID = "ecoline_channel_id"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        remoteMessage.notification?.title ?: ""
        remoteMessage.notification?.body?.split(",") ?: listOf("")

        Log.e("notification: ", remoteMessage.data.toString())
        Log.e("notification: ", remoteMessage.notification.toString())

        // Gson writes the string map as a flat JSON object, for example {"type":"X"} becomes the
        // text {"type":"X"}, so every value reaches JSONObject as a string.
        val notificationDataString = Gson().toJson(remoteMessage.data)
        val notificaationDataJson = JSONObject(notificationDataString)

        // The launched block is dispatched to the main thread later, so the broadcast and the
        // system notification below do not wait for this insert or the device update.
        GlobalScope.launch(Dispatchers.Main) {
            val notificationRepository = NotificationRepository(application)
            // A payload that does not parse ends only this coroutine; the code after the launch
            // parses the same JSON again on its own.
            val notificationModel = NotificationModel.createNotification(notificaationDataJson)
                ?: return@launch

            // State changes are never stored as notifications; every other parsed type, including
            // unknown ones, is inserted.
            if (notificationModel.type != NotificationTypeEnum.STATES_CHANGES.value) {
                notificationRepository.insertNotification(notificationModel)
            }

            // Runs for stored types and for state changes alike. When
            // DeviceContainer is not the current fragment, the device row is updated from this
            // payload: armed state set when the payload carries one, last-started timestamp cleared.
            if (MainActivity.currentFragment !is DeviceContainer) {
                // The default-dispatcher coroutine switches to IO so the repository read and write
                // stay off the main thread.
                GlobalScope.launch {
                    withContext(Dispatchers.IO) {
                        val deviceRepository = DeviceRepository(application)
                        val deviceById =
                            deviceRepository.getDeviceById(hwId = notificationModel.hardwareId)
                        // The full payload string is parsed a second time as a status change; if
                        // it carries no value, isArmed keeps its stored value.
                        val statusChange = StatusChangeModel.createStatusChange(notificaationDataJson.toString())
                        statusChange?.value?.let { deviceById?.isArmed = it }
                        deviceById?.lastStartedTimeStamp = null
                        deviceById?.let {
                            deviceRepository.updateDevice(it)
                        }
                    }
                }
            }
        }

        // This second parse drives the broadcast and the system notification independently of the
        // coroutine above.
        val notificationModel = NotificationModel.createNotification(notificaationDataJson)
        if (notificationModel?.type == NotificationTypeEnum.STATES_CHANGES.value
            || notificationModel?.type == NotificationTypeEnum.CIDT.value
        ) {
            // Only these two types are broadcast, and listeners receive the whole JSON payload as
            // a string.
            sendBroadcastData(notificaationDataJson.toString(), applicationContext)
        }

        Log.e("notificationdatain json", notificaationDataJson.toString())
        Log.e("notificationModel json", notificationModel.toString())
        // The channel must exist before anything is posted to CHANNEL_ID.
        createNotificationChannel()
        setNotificationByType(notificationModel!!)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The service can start before any screen has set up the API client.
        ELApiService.init(applicationContext)
        // Firebase calls this on a background thread; the registration's timeout timer needs the main looper.
        Handler(Looper.getMainLooper()).post {
            // The empty callback means the registration result is not acted on here.
            ELApiService.pushTokenRegistration(token, AndroidAppIDManager.getAppID(applicationContext)) { }
        }
    }


    private fun createNotification(data: NotificationModel) {
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK makes a tap start MainActivity in a fresh task
            // instead of on top of whatever task is open.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("almafa", "almafa")
        }
        val pendingIntent: PendingIntent = TaskStackBuilder.create(applicationContext).run {
            // Add the intent, which inflates the back stack
            addNextIntentWithParentStack(intent)
            // Get the PendingIntent containing the entire back stack
            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        var title = ""
        GlobalScope.launch() {
            withContext(Dispatchers.IO) {
                val deviceRepository = DeviceRepository(application)
                val device = deviceRepository.getDeviceById(hwId = data.hardwareId)
                // Falls back to the raw hardware id when no local device has that id, so a title
                // is always set.
                title = device?.deviceName ?: data.hardwareId
                val text = getFormattedMessages(data)
                Log.e("devicemail->", "$title")

                val channelId = CHANNEL_ID
                val builder = NotificationCompat.Builder(applicationContext, channelId)
                    .setSmallIcon(R.drawable.eco_line_trans_small_icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                with(NotificationManagerCompat.from(applicationContext)) {
                    // The notification is posted from the IO coroutine after the device lookup,
                    // not from the calling thread.
                    notify(NotificationID.getID(), builder.build())
                }
            }
        }
    }

    /**
     * Only UCM, SMSF, ZINT and CIDT reach createNotification; STATES_CHANGES and any unlisted type
     * post nothing.
     */
    private fun setNotificationByType(notificationModel: NotificationModel) {
        when (notificationModel.type) {
            NotificationTypeEnum.UCM.value -> {
                NotificationModel.createControlInfo(notificationModel.message)
            }

            NotificationTypeEnum.SMSF.value -> {
                NotificationModel.createSMSInfo(notificationModel.message)
            }

            NotificationTypeEnum.ZINT.value -> {
                NotificationModel.createInputInfo(notificationModel.message)
            }

            NotificationTypeEnum.CIDT.value -> {
                NotificationModel.createSecuritySystemContactId(notificationModel.message)
            }

            NotificationTypeEnum.STATES_CHANGES.value -> {
            }
        }

        when (notificationModel.type) {
            NotificationTypeEnum.UCM.value -> {
                createNotification(notificationModel)
            }

            NotificationTypeEnum.SMSF.value -> {
                createNotification(notificationModel)
            }

            NotificationTypeEnum.ZINT.value -> {
                createNotification(notificationModel)
            }

            NotificationTypeEnum.CIDT.value -> {
                createNotification(notificationModel)
            }
        }

    }

    /**
     * Returns null only for a null model; STATES_CHANGES and unlisted types yield an empty string.
     */
    fun getFormattedMessages(notificationModel: NotificationModel?): String? {
        notificationModel ?: return null

        val prefs: SharedPreferences = SharedPreferenceHelper.defaultPrefs(applicationContext)
        // The language code saved under LANGUAGE, defaulting to en, picks which translations the
        // strings below are read from.
        val languageToLoad = prefs.getString("LANGUAGE", "en") as String
        val locale = Locale(languageToLoad)
        val config = resources.configuration
        val configuration = Configuration(config)
        // This changes the JVM default locale for the whole process, not just for this service.
        Locale.setDefault(locale)
        configuration.setLocale(locale)

        // The service's resources delegate to baseContext, so this update makes the getString
        // calls below use the chosen locale.
        baseContext.resources.updateConfiguration(configuration, baseContext.resources.displayMetrics)

        when (notificationModel.type) {
            NotificationTypeEnum.UCM.value -> {
                val controlInfo = NotificationModel.createControlInfo(notificationModel.message)
                // Fills the format argument with the control name, or null when the message does
                // not parse.
                return resources.getString(R.string.notification_control_type, controlInfo?.name)
            }

            NotificationTypeEnum.SMSF.value -> {
                val smsInfo = NotificationModel.createSMSInfo(notificationModel.message)
                return resources.getString(R.string.notification_control_type, smsInfo?.phoneNumber)
            }

            NotificationTypeEnum.ZINT.value -> {
                val inputInfo = NotificationModel.createInputInfo(notificationModel.message)
                // The helper returns a string resource id chosen from the input info, and that
                // string is then formatted with the input number.
                val formattedZintString = NotificationModel.getFormattedZintString(inputInfo, resources, packageName)!!
                return resources.getString(formattedZintString, inputInfo?.inputNumber)
            }

            NotificationTypeEnum.CIDT.value -> {
                val securitySystemContactId =
                    NotificationModel.createSecuritySystemContactId(notificationModel.message)
                // The security event picks a string resource id, which is read with no format
                // arguments.
                val formattedEventString = NotificationModel.getFormattedEventString(securitySystemContactId, resources, packageName)!!
                return resources.getString(formattedEventString)
            }

            NotificationTypeEnum.STATES_CHANGES.value -> {
                return ""
            }
        }

        return ""
    }

    private fun sendBroadcastData(data: String, context: Context) {
        val localIntent = Intent()
        localIntent.action = "STATUS"
        localIntent.putExtra("data", data)
        // LocalBroadcastManager delivers only to receivers registered in this process with action
        // STATUS.
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent)
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context with the stored language code makes the service's resources
        // follow the app language from creation onward.
        val lan = MyContextWrapper.getLanguageCode(newBase!!)
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lan))
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = CHANNEL_ID
            val name = "ecoline"
            val descriptionText = "ecoline"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Registering an id that already exists does not change that channel's importance, so
            // calling this on every message only repeats the registration.
            notificationManager.createNotificationChannel(channel)
        }
    }

}
