/*
 * Collects a problem description and a chosen date and time, then hands a report text built by
 * BugReportViewModel to an email app. onCreate first applies the stored language to the base
 * context's resources, then inflates the layout, gets the view model and subscribes to its device
 * list. That list is kept in devicesArray and read by createMessage only when Send is tapped. The
 * date and time labels start at the current moment and can be replaced through picker dialogs;
 * Send joins them as "date, time" and passes the report to sendMailWithContent.
 */
package hu.garvibex.ecoline.ui.bugReport

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.managers.SharedPreferenceHelper
import hu.garvibex.ecoline.models.DeviceModel

import java.util.ArrayList
import java.util.Locale

import hu.garvibex.ecoline.dialogs.DatePicker
import hu.garvibex.ecoline.dialogs.TimePicker


class BugReportActivity : AppCompatActivity() {

    private var backButton: ImageView? = null
    private var sendBtn: Button? = null
    private var reasonBox: TextView? = null
    internal var timeTextView: TextView? = null
    internal var dateTextView: TextView? = null
    private val devicesArray = ArrayList<DeviceModel>()
    internal lateinit var viewModel: BugReportViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Apply the language stored in the preferences before inflating the layout
        val defaultPrefs = SharedPreferenceHelper.defaultPrefs(applicationContext)
        val language = defaultPrefs.getString("LANGUAGE", "en") as String

        Log.e("bugreportlng->", language)

        // The locale becomes both the JVM default and the resource configuration before
        // setContentView, so the inflated layout uses strings in that language. Locale.getDefault
        // is also what the view model's date formatting and uppercasing read.
        val locale = Locale(language)
        val config: Configuration =
            Configuration(super.getResources().getConfiguration())
        Locale.setDefault(locale)
        config.setLocale(locale)
        super.getBaseContext().getResources().updateConfiguration(
            config,
            super.getBaseContext().getResources().getDisplayMetrics()
        )


        setContentView(R.layout.bug_report_activity)
        // ViewModelProvider scopes the view model to this activity, so the same instance and its
        // repository outlive configuration changes.
        viewModel = ViewModelProvider(this).get(BugReportViewModel::class.java)
        // Devices arrive asynchronously, and each emission replaces devicesArray.
        // createMessage reads the list only when Send is tapped, so a tap before the first
        // emission lists no devices.
        viewModel.getAllDevice().observe(this, Observer { devices ->
            devicesArray.clear()
            devicesArray.addAll(devices!!)
        })

        timeTextView = findViewById(R.id.bugReportTime)
        sendBtn = findViewById(R.id.bugReportSend)
        reasonBox = findViewById(R.id.bugReportReasonBox)
        // getShortDate uses "HH:mm" for "time" and "yyyy. MM. dd" for "date", so the labels start
        // as, for example, 14:05 and a zero-padded year-month-day.
        timeTextView?.text = viewModel.getShortDate(System.currentTimeMillis(), "time")
        dateTextView = findViewById(R.id.bugReportDate)
        dateTextView?.text = viewModel.getShortDate(System.currentTimeMillis(), "date")


        // The picker's string replaces the time label exactly as given.
        timeTextView?.setOnClickListener { TimePicker.createTimePcker(this) { it -> timeTextView?.text = it } }
        // The picker opens at today. The chosen date goes through formatDate, which parses and
        // prints the same pattern, so the label keeps the format it started with.
        dateTextView?.setOnClickListener {
            DatePicker.showDatePicker(
                this,
                System.currentTimeMillis()
            ) { _, dateAsString ->
                dateTextView?.text = viewModel.formatDate(dateAsString)
            }
        }
        backButton = findViewById(R.id.bugReportBack)
        backButton?.setOnClickListener { finish() }
        sendBtn?.setOnClickListener {
            // When the reason box is empty, the tap does nothing and shows no message.
            if (reasonBox?.text?.isNotEmpty()!!) {
                // Gives a string shaped like "yyyy. MM. dd, HH:mm" from whatever the two labels
                // currently show.
                val date = "${dateTextView?.text}, ${timeTextView?.text}"
                val message = viewModel.createMessage(
                    date, reasonBox?.text.toString(), devicesArray
                )
                sendMailWithContent(
                    getString(R.string.about_email_address),
                    "ecoLINE PRO Android app bug report",
                    message
                )

            }
        }
    }

    /*
   *  opens a mail program
   */
    private fun openEmail(
        email: String,
        subject: String = "",
        body: String?
    ) {
        // ACTION_SENDTO with a mailto: URI matches only apps that handle that scheme. Subject and
        // body go in as extras, and a chooser is shown.
        val emailIntent = Intent(
            Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", email, null
            )
        )
        emailIntent.putExtra(
            Intent.EXTRA_SUBJECT, subject
        )
        emailIntent.putExtra(
            Intent.EXTRA_TEXT, body
        )
        this.startActivity(
            Intent.createChooser(
                emailIntent, "Send email..."
            )
        )
    }


    private fun sendMailWithContent(recipient: String, subject: String = "ecoLINE PRO Android app bug report", message: String) {
        // ACTION_SEND with type message/rfc822 offers the apps that declare that MIME type.
        // EXTRA_EMAIL is passed as an array, the form that extra expects.
        val mIntent = Intent(Intent.ACTION_SEND)
        mIntent.type = "message/rfc822"
        mIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        mIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        mIntent.putExtra(Intent.EXTRA_TEXT, message)
        // If no activity can take the chooser, a short toast is shown instead of letting the
        // exception escape.
        try {
            //start email intent
            startActivity(Intent.createChooser(mIntent, "Send mail..."))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Registers an observer that, on each emission, joins the devices' toString values one per
     * line into devicesIdString. The function returns whatever that variable holds at the moment
     * return runs.
     */
    private fun getFormattedDevicesID(): String {
        var devicesIdString: String = ""

        viewModel.getAllDevice().observe(this, Observer { devices ->
            devicesIdString = devices.joinToString(prefix = "", postfix = "", separator = System.lineSeparator())

        })
        return devicesIdString
    }

}
