/*
 * Shows one swipeable page per stored device, each a NotificationListFragment created from that
 * device's hardwareId, with a dot indicator under the pager. The device list arrives as LiveData
 * from the view model. Each emission refills the shared fragment list and hands it to the adapter.
 * The selected page index goes both ways through the view model's shared position holder:
 * selecting a page writes it, and observing it moves the pager back to the stored page. The saved
 * language is applied when the base context is attached and again to the resources in onCreate.
 */
package hu.garvibex.ecoline.ui.notificationViewPager

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.adapters.DeviceContainerPagerAdapter
import hu.garvibex.ecoline.helpers.MyContextWrapper
import hu.garvibex.ecoline.managers.SharedPreferenceHelper
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.ui.notificationListFragment.NotificationListFragment
import java.util.Locale

class NotificationViewPager : AppCompatActivity() {

    var viewPager: ViewPager2? = null
    /**
     * Receives the same fragmentList instance through setList on every device-list emission.
     */
    lateinit var adapter: DeviceContainerPagerAdapter
    lateinit var viewModel: NotificationViewPagerViewModel
    private var dotsIndicator: SpringDotsIndicator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_view_pager)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            title = ""
        }
        viewModel = ViewModelProvider(this).get(NotificationViewPagerViewModel::class.java)
        val preferences: SharedPreferences = SharedPreferenceHelper.defaultPrefs(applicationContext)
        // Reads the "LANGUAGE" preference, with "en" when it is absent, makes it the default
        // Locale and writes it into a copy of the current resources configuration.
        var currentLanguage: String? = preferences.getString("LANGUAGE", "en") as String
        var locale: Locale = Locale(currentLanguage)
        val config: Configuration = resources.configuration
        val config2 = Configuration(config)
        Locale.setDefault(locale)
        config2.setLocale(locale)
        baseContext.resources.updateConfiguration(config2, baseContext.resources.displayMetrics)



        adapter = DeviceContainerPagerAdapter(this)
        viewPager = findViewById(R.id.notificationViewPager)
        viewPager?.adapter = adapter
        dotsIndicator = findViewById(R.id.dots_indicator)
        dotsIndicator?.setViewPager2(viewPager!!)


        // Lives across emissions, so the fragments of one emission are kept when the next keeps
        // the same device count.
        val fragmentList: ArrayList<Fragment> = arrayListOf();


        viewModel.deviceList.observe(this, object : Observer<List<DeviceModel>?> {
            override fun onChanged(it: List<DeviceModel>?) {
                val oldSize = fragmentList.size;
                // Rebuild the pages only when the device count changes
                if (it == null || oldSize != it.size) {
                    // Example: going from 3 to 4 devices drops all three fragments and creates
                    // four new ones. A new list that still holds 3 devices keeps the old
                    // fragments, even if the hardwareIds differ. A null list leaves no pages.
                    fragmentList.clear()
                    it?.forEach {
                        fragmentList.add(NotificationListFragment.createInstance(it.hardwareId))
                    }
                }
                // Runs on every emission, including those that did not rebuild the list.
                adapter.setList(fragmentList)
                // Subscribed only after the pages are set, so the stored index points at an
                // existing page. Each device-list emission replaces the previous subscription.
                viewModel.adapterPosition().removeObservers(this@NotificationViewPager)
                viewModel.adapterPosition().observe(this@NotificationViewPager, object : Observer<Int?> {
                    override fun onChanged(position: Int?) {
                        // A null position throws here. Jumps rather than scrolls, so the pages on
                        // the way (which mark their events seen) are not built; the page shown,
                        // also while a swipe settles on it, is left as it is.
                        if (position != viewPager?.currentItem) viewPager?.setCurrentItem(position!!, false)
                    }
                });
            }
        })

        // A selected page writes its index into the shared holder. The position observer then
        // finds it equal to currentItem and does not move the pager again.
        viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                viewModel.setAdapterPosition(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
            }
        })
    }

    /**
     * Runs before onCreate. The context is wrapped with the stored language code only when that
     * code is non-empty; otherwise it is attached as given.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = MyContextWrapper.getLanguageCode(newBase)
        if (!lang.isNullOrEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onResume() {
        super.onResume()
        // Repeated every time the activity comes back to the foreground.
        MyContextWrapper.localizationUpdate(applicationContext)
    }

    /**
     * Up closes this activity instead of navigating to a parent activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return false
    }

    /**
     * setDisplayOptions with only DISPLAY_SHOW_CUSTOM clears the other display flags. The later
     * calls switch the home and Up flags back on alongside the custom_toolbar view.
     */
    private fun toolbarUI() {
        supportActionBar?.apply { setHomeButtonEnabled(true) }
        supportActionBar?.apply { setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM) }
        supportActionBar?.apply { setDisplayShowCustomEnabled(true) }
        supportActionBar?.apply { setCustomView(R.layout.custom_toolbar) }
        supportActionBar?.apply { setDisplayHomeAsUpEnabled(true) }
        supportActionBar?.apply { setDisplayShowHomeEnabled(true) }
        supportActionBar?.apply { customView }
    }
}
