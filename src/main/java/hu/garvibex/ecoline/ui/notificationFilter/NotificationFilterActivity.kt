/*
 * Lets the user choose a from and to date for filtering events, titled with a device name when the
 * launching intent carries "hwId". Tapping a date label opens DatePicker. The picked value is
 * divided by 1000 and written as text both to the static DateFilterServices fields and to the
 * ViewModel, whose LiveData observers refresh the labels. On creation the DateFilterServices range
 * is reset from the ViewModel or its defaults before those observers are attached. The filter
 * button closes the screen with result code 101 and no Intent.
 */
package hu.garvibex.ecoline.ui.notificationFilter

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.dialogs.DatePicker
import hu.garvibex.ecoline.helpers.MyContextWrapper
import hu.garvibex.ecoline.managers.SharedPreferenceHelper
import hu.garvibex.ecoline.services.DateFilterServices
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NotificationFilterActivity : AppCompatActivity() {

    private var fromDateTV: TextView? = null
    private var toDateTV: TextView? = null
    var datePickerTitle: TextView? = null
    private var deviceNameTitle: TextView? = null
    private var filterButton: Button? = null
    lateinit var viewModel: NotificationFilterViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the saved language code, "en" when none is stored, and applies it on top of the
        // wrapping already done in attachBaseContext.
        val languageToLoad = SharedPreferenceHelper.defaultPrefs(applicationContext).getString("LANGUAGE", "en")!!
        val locale = Locale(languageToLoad)
        val config = Configuration(resources.configuration).apply {
            Locale.setDefault(locale)
            setLocale(locale)
        }
        // Applied before setContentView, so the layout and toolbar title are inflated with strings
        // in the chosen language.
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        setContentView(R.layout.activity_notification_filter)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.event_filter_title)
        }
        viewModel = ViewModelProvider(this).get(NotificationFilterViewModel::class.java)
        datePickerTitle = findViewById(R.id.datePickerTitle)
        fromDateTV = findViewById(R.id.notificationFilterFrom)
        toDateTV = findViewById(R.id.notificationFilterTo)
        deviceNameTitle = findViewById(R.id.notificationFilterTitle)
        filterButton = findViewById(R.id.notificationFilterButton)
        fromDateTV?.setOnClickListener {
            fromDate()
        }
        intent.extras?.let {
            // A missing key skips the lookup. A null value becomes "", which getDeviceName answers
            // with an empty title and no query.
            if (it.containsKey("hwId")) {
                viewModel.getDeviceName(it.getString("hwId") ?: "").observe(this, object : Observer<String?> {
                    override fun onChanged(t: String?) {
                        deviceNameTitle?.text = t
                    }
                })
            }
        }

        toDateTV?.setOnClickListener {
            toDate()
        }

        // setDefaultTime runs first and writes today into both labels. Once the activity starts,
        // the observers attached next deliver any value the ViewModel already holds and replace
        // that text.
        setDefaultTime()
        setDateInTextViews()

        filterButton?.setOnClickListener{
            // The result carries no Intent, so the chosen dates are not passed back in the result
            // itself.
            setResult(101)
            finish()
        }

    }

    override fun attachBaseContext(newBase: Context) {
        val languageCode = MyContextWrapper.getLanguageCode(newBase)
        super.attachBaseContext(MyContextWrapper.wrap(newBase,languageCode))
    }

    private fun setDateInTextViews() {
         // The t!! calls throw on a null value. setToDate accepts only non-null text and
         // setFromDate turns null into the current time, so neither setter posts null.
         viewModel.getToDate.observe(this, object: Observer<String?> {
            override fun onChanged(t: String?) {
                toDateTV?.text = timestampToDateString(t!!)
            }
        })

        viewModel.getFromDate.observe(this, object: Observer<String?> {
            override fun onChanged(t: String?) {
                fromDateTV?.text = timestampToDateString(t!!)
            }
        })
    }

    private fun toDate() {
        // The callback divides the returned value by 1000 and stores it as text in
        // DateFilterServices.toDateTimeStamp and in the ViewModel, whose observer rewrites the to
        // label.
        DatePicker.showDatePicker(this, DateFilterServices.fromDateTimeStamp?.toLong(), "FILTER_TO") { date, _ ->
            DateFilterServices.toDateTimeStamp =(date / 1000).toString()
            Log.e("selecteddate->", (date / 1000).toString())
            Log.e("selecteddate->", DateFilterServices.toDateTimeStamp.toString())
            viewModel.setToDate((date / 1000).toString())
        }
        // Set right after the dialog is shown rather than in the callback, so the hint changes
        // even if no date is picked.
        datePickerTitle?.text = getString(R.string.select_to_date_info_title)
    }

    private fun fromDate() {
        DatePicker.showDatePicker(this, DateFilterServices.fromDateTimeStamp?.toLong(), "FILTER_FROM") { date, _ ->
            Log.e("selecteddate->", (date / 1000).toString())
            DateFilterServices.fromDateTimeStamp =(date / 1000).toString()
            Log.e("selecteddate->", DateFilterServices.fromDateTimeStamp.toString())
            viewModel.setFromDate((date / 1000).toString())
        }
        datePickerTitle?.text = getString(R.string.select_from_date_info_title)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return false
    }

    /**
     * Both fields show today until a date is picked, since the LiveData starts empty; the range
     * applied is set to match, so an earlier screen's picks are not applied unseen.
     */
    private fun setDefaultTime() {
        DateFilterServices.fromDateTimeStamp = viewModel.getFromDate.value ?: DateFilterServices.setDates(DateFilterServices.FILTER_FROM)
        DateFilterServices.toDateTimeStamp = viewModel.getToDate.value ?: DateFilterServices.setDates(DateFilterServices.FILTER_TO)
        toDateTV?.text = timestampToDateString(System.currentTimeMillis().toString())
        fromDateTV?.text = timestampToDateString(System.currentTimeMillis().toString())
    }

    private fun timestampToDateString(ts: String): String {
        // The default locale set in onCreate governs this format. ts must be numeric text, since
        // toLong throws otherwise, and it is read as milliseconds; 7 March formats as "03. 07.".
        val sdf = SimpleDateFormat("MM. dd.",Locale.getDefault())
        val netDate = Date(ts.toLong())
        return sdf.format(netDate)
    }

}
