/*
 * Starts adding a device. Tapping the QR container launches QRCodeScanner for a result. When the
 * result comes back with an intent, its QR_CODE_DATA string is packed into a bundle under the same
 * key and passed to the register-device step one destination through the navigation controller. As
 * on the about screen, action bar setup runs on attach and on view creation, but here it hides
 * both the settings icon and the title.
 */
package hu.garvibex.ecoline.ui.addNew

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.activities.QRCodeScanner
import hu.garvibex.ecoline.views.StepsView

class AddNewFragment : Fragment() {
    private lateinit var addNewViewModel: AddNewViewModel
    private lateinit var qrCodeContainer: ConstraintLayout
    private lateinit var stepIndicator: StepsView

    companion object{
        /**
         * Request code for the scanner launch, checked again in onActivityResult to pick out the
         * scan result.
         */
        const val QR_CODE_DATA_REQUEST = 1000
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        addNewViewModel =
            ViewModelProvider(this).get(AddNewViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_add_new, container, false)
        MainActivity.currentFragment(this)

        qrCodeContainer = root.findViewById(R.id.addNewQRBg)
        qrCodeContainer.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                startActivityForResult(Intent(context, QRCodeScanner::class.java), QR_CODE_DATA_REQUEST)
            }
        })

        stepIndicator = root.findViewById(R.id.stepView)

        setActionBar()

        return root
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked. Navigation depends only on the request code and a
        // non-null intent, so a scan that returns no intent does nothing.
        if(requestCode == QR_CODE_DATA_REQUEST && data != null){
            // getStringExtra yields null when the extra is absent, and that null is put into the
            // bundle unchanged.
            val deviceMac = data.getStringExtra("QR_CODE_DATA")
            val bundle = Bundle().apply {
                putString("QR_CODE_DATA", deviceMac)
            }
            findNavController().navigate(R.id.nav_register_device_step_one, bundle)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setActionBar()
    }

    /**
     * Unlike the about screen, this hides the title view as well as the settings icon, so the
     * custom bar shows neither.
     */
    private fun setActionBar(){
        val supportActionBar = (activity as MainActivity).supportActionBar
        val customView = supportActionBar?.customView

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        customView?.findViewById<ImageView>(R.id.settingsIcon)?.apply {
            visibility = View.GONE
        }

        val barTitle = customView?.findViewById<TextView>(R.id.myCustomToolbarText)

        barTitle?.apply {
            visibility = View.GONE
        }
    }

}
