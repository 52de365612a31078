/*
 * Builds the about screen: on view creation it inflates the layout, shows the app ID from
 * AndroidAppIDManager, and wires taps that copy that ID, open BugReportActivity, shrink or restore
 * the ID display, and hand the displayed web and email texts to chooser intents. View references
 * are nullable fields filled in onCreateView and used only through safe calls. Action bar setup
 * runs from onAttach and again from onCreateView, and it casts the host activity to MainActivity,
 * so the fragment must be hosted by that activity.
 */
package hu.garvibex.ecoline.ui.about

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.extensions.toDP
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.ui.bugReport.BugReportActivity

class AboutFragment : Fragment() {
    private lateinit var viewModel: AboutViewModel

    private var email: TextView? = null
    private var web: TextView? = null
    private var appId: TextView? = null
    private var copyId: ImageView? = null
    private var bugReport: TextView? = null
    private var appVersion: TextView? = null
    private var parentConstraintLayout: ConstraintLayout? = null
    private var groupAppIds: Group? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewModel = ViewModelProvider(this).get(AboutViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_about, container, false)
        MainActivity.currentFragment(this)

        web = root?.findViewById(R.id.appInfoWebContent)
        email = root?.findViewById(R.id.appInfoEmailContent)
        appId = root?.findViewById(R.id.appIdContent)
        // requireContext is usable here because onCreateView only runs while the fragment is
        // attached.
        appId?.apply {
            text = AndroidAppIDManager.getAppID(requireContext())
        }

        copyId = root?.findViewById(R.id.copyAppIDIV)

        groupAppIds = root.findViewById(R.id.groupApId)

        copyId?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View) {
                // The ID is fetched again from the manager instead of read from the TextView, so
                // the copied value does not depend on what the view currently shows.
                copyTextToClipboard(AndroidAppIDManager.getAppID(requireContext()))
            }
        })

        bugReport = root?.findViewById(R.id.bugReportTitle)
        bugReport?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                startActivity(Intent(context, BugReportActivity::class.java))
            }
        })

        //appId: toggles between the full size id and the id group
        var clicked = false
        // clicked is a local captured by this listener, so it starts as false on every view
        // creation. The first tap hides the ID group and sets the size from 30.toDP(). The next
        // tap shows the group again with 40.toDP(), and the two states keep alternating.
        appId?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (clicked) {
                    groupAppIds?.apply {
                        visibility = View.VISIBLE
                    }
                    appId?.apply {
                        textSize = 40.toDP()
                    }
                    clicked = false
                } else {
                    groupAppIds?.apply {
                        visibility = View.GONE
                    }

                    appId?.apply {
                        textSize = 30.toDP()
                    }

                    clicked = true
                }
            }
        })

        //web click listener
        web?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The displayed text is used verbatim as the URL, so the layout text needs a
                // scheme such as https for ACTION_VIEW to match a browser.
                openBrowser("${web?.text}")
            }
        })
        //email click listener
        email?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The displayed text becomes the recipient address, with the subject and body left
                // at their empty defaults.
                openEmail("${email?.text}")
            }
        })

        setActionBar()

        return root
    }

    /**
     * Uri.fromParts puts the address in the scheme-specific part of a mailto URI, and
     * ACTION_SENDTO with that URI limits the chooser to apps that handle mailto.
     */
    private fun openEmail(emailAddress: String, subject: String = "", body: String = "") {
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, body)
        startActivity(Intent.createChooser(emailIntent, "Send email..."))
    }

    private fun openBrowser(url: String) {
        val webIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }

        startActivity(
            Intent.createChooser(
                webIntent,
                "Select browser"
            )
        )
    }

    /**
     * The host activity is available from onAttach, so the bar can be set up before any view
     * exists. onCreateView repeats the call.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setActionBar()
    }

    /**
     * Enables the home button, hides the settings icon in the activity's custom bar view and shows
     * the title with the about text. Each lookup is a safe call, so a missing bar or custom view
     * is skipped silently.
     */
    private fun setActionBar() {
        val supportActionBar = (activity as MainActivity).supportActionBar
        val customView = supportActionBar?.customView

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        customView?.findViewById<ImageView>(R.id.settingsIcon)?.apply {
            visibility = View.GONE
        }

        val barTitle = customView?.findViewById<TextView>(R.id.myCustomToolbarText)

        barTitle?.apply {
            visibility = View.VISIBLE
        }

        barTitle?.text = getString(R.string.about_title)
    }

    /**
     * Puts the ID on the system clipboard as a plain-text clip labelled "App id", then shows a
     * short toast to confirm the copy.
     */
    private fun copyTextToClipboard(copyText: String) {
        val clipboard =
            requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText("App id", copyText)
        clipboard!!.setPrimaryClip(clip)

        Toast.makeText(
            context,
            getString(R.string.about_app_id_copy_notification),
            Toast.LENGTH_SHORT
        ).show()
    }
}
