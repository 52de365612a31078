/*
 * Lets the user set a new password for one stored device. The fragment checks the two entries,
 * shows a loading dialog guarded by a 25-second CountDownTimer, and asks the ViewModel to send the
 * change. The ViewModel returns a LiveData that the fragment observes. On true, the device's local
 * record gets the new password and the screen is popped; on false, only the dialog closes.
 */
package hu.garvibex.ecoline.ui.changePassword

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.material.textfield.TextInputEditText

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.dialogs.LoadingDialog
import hu.garvibex.ecoline.helpers.NetworkHelper
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.ui.deviceSettingsActivity.DeviceSettingsActivity

class ChangePasswordFragment : Fragment(){

    // Variables declaration

    private lateinit var viewModel: ChangePasswordViewModel

    var newPassword: TextInputEditText? = null

    var newPasswordAgain: TextInputEditText? = null

    private var saveButton: Button? = null

    /**
     * Loaded from the hwId argument. It stays null when that argument is absent, and the save path
     * then throws at its !!.
     */
    private var currentDeviceModel: DeviceModel? = null

    /**
     * Created once per onCreateView. The save handler starts and cancels it, so it must exist
     * before the button can be clicked.
     */
    lateinit var timer: CountDownTimer

    lateinit var loadingDialog: Dialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_change_password, container, false)
        viewModel = ViewModelProvider(this)[ChangePasswordViewModel::class.java]
        DeviceSettingsActivity.currentFragment(this)
        loadingDialog = LoadingDialog.loadingDialog(requireActivity())

        root?.let{
            newPassword = root.findViewById(R.id.newPassword)
            newPasswordAgain = root.findViewById(R.id.newPasswordAgain)
            saveButton = root.findViewById(R.id.newPasswordSaveButton)
        }

        arguments?.let{
            if (it.containsKey("hwId")) {
                // The !! throws if the key is present but maps to null.
                currentDeviceModel = viewModel.getDeviceById(it.getString("hwId")!!)
            }
        }

        // Counts the timer ticks since the last save attempt. Both the timer and the click
        // listener capture it.
        var count = 0

        // The count is shared with this timer and reset where it starts and in onFinish.
        timer = object : CountDownTimer(25000, 1000) { // closes the loading dialog on the 25th tick if no response has arrived
            override fun onTick(millisUntilFinished: Long) {
                count += 1
                Log.e("ontick", count.toString())
                if(count == 25) {
                    loadingDialog.dismiss()
                }
            }

            // Fires once the 25 seconds run out, so the dialog closes even when the LiveData never
            // emits. That happens when the service reports an empty error list.
            override fun onFinish() {
                count = 0
                loadingDialog.dismiss()
            }
        }


        saveButton?.setOnClickListener {

            // Checked first, so no dialog or timer starts without a connection.
            if (!NetworkHelper.isNetworkAvailable(requireContext())) {
                Toast.makeText(context, getString(R.string.no_network_available), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Goes on only when both fields hold text; if either is empty, the else branch warns
            // instead.
            if(!(newPassword?.text.toString().isEmpty() || newPasswordAgain?.text.toString().isEmpty())){

                if(newPasswordAgain?.text.toString().isEmpty()){
                    Toast.makeText(context, getString(R.string.warning_empty_password), Toast.LENGTH_SHORT).show()
                }

                // Exact string comparison, so "abc" against "abc " counts as a mismatch and stops
                // before any request.
                if(newPassword?.text.toString() != newPasswordAgain?.text.toString()){
                    Toast.makeText(context, getString(R.string.app_settings_protection_password_not_match_warning), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // Reset before start, so ticks from an earlier attempt don't carry over into this
                // one.
                count = 0
                timer.start()
                loadingDialog.show()
                // The text is read once, so the value sent and the value stored on success match
                // even if the field is edited while waiting.
                val modPass = newPassword?.text.toString()
                // Each click makes a new LiveData and observer tied to the view lifecycle.
                viewModel.changePassword(modPass, currentDeviceModel?.hardwareId!!).observe(viewLifecycleOwner){success ->
                    loadingDialog.dismiss()
                    timer.cancel()
                     if(success){
                         // The local record changes only after the server accepted the new
                         // password. updateDevice writes in the background, so popping right after
                         // does not cut it off.
                         currentDeviceModel?.rawPassword = modPass
                         viewModel.updateDevice(currentDeviceModel!!)
                         Toast.makeText(context,
                             getString(R.string.password_change_success), Toast.LENGTH_SHORT).show()

                         findNavController().popBackStack()
                     }

                }
            }else{
                Toast.makeText(context, getString(R.string.warning_empty_password), Toast.LENGTH_SHORT).show()
            }
        }


        setActionBar()

        return root
    }

    /**
     * Also called from onCreateView. Both calls need the host to be a DeviceSettingsActivity,
     * because setActionBar casts to it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        setActionBar()
    }

    /**
     * Retitles the shared custom toolbar for this screen and hides its home button and settings
     * icon; the icon image is set before it is hidden.
     */
    private fun setActionBar(){

        val myActionBar = (activity as DeviceSettingsActivity).supportActionBar
        val actionBarCustomView = myActionBar?.customView
        myActionBar?.setHomeButtonEnabled(false)
        myActionBar?.setDisplayShowHomeEnabled(false)
        actionBarCustomView?.findViewById<TextView>(R.id.myCustomToolbarText)?.text = getText(R.string.device_settings_password_settings)
        val settingsIcon = actionBarCustomView?.findViewById<ImageView>(R.id.settingsIcon)
        settingsIcon?.setImageResource(R.drawable.settings_qr_code_gen_ic)
        settingsIcon?.visibility = View.GONE
    }

}
