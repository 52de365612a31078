package hu.garvibex.ecoline.ui.registerDeviceStepOne

import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.material.textfield.TextInputEditText
import com.garvibex.elapilibrary.models.ELAuthenticationCredentials
import com.garvibex.elapilibrary.models.ELDeviceUser
import com.garvibex.elapilibrary.services.ELApiService

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.dialogs.LoadingDialog
import hu.garvibex.ecoline.enums.AppInfoParams
import hu.garvibex.ecoline.extensions.isCorrectMacAddress
import hu.garvibex.ecoline.helpers.ErrorNameHandle
import hu.garvibex.ecoline.helpers.KeyboardHelper
import hu.garvibex.ecoline.helpers.NetworkHelper
import hu.garvibex.ecoline.helpers.PhoneInfo
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.QRCode

class RegisterDeviceStepOneFragment : Fragment() {

    private var userNameET: TextInputEditText? = null
    private var passwordET: TextInputEditText? = null
    private var saveButton: Button? = null
    private var qrCodeData: QRCode? = null

    private lateinit var loadingDialog: Dialog

    //onlyHwId contains the MAC address only if the QR code consists of the MAC address alone
    private var onlyHwId: String? = ""
    private lateinit var registerDeviceStepOneViewModel: RegisterDeviceStepOneViewModel
    private lateinit var timer: CountDownTimer

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        registerDeviceStepOneViewModel =
            ViewModelProvider(this).get(RegisterDeviceStepOneViewModel::class.java)
        val root =
            inflater.inflate(R.layout.fragment_register_device_step_one, container, false)

        MainActivity.currentFragment(this)

        if (activity != null) {
            KeyboardHelper.hideKeyboard(requireActivity(), root)
        }

        userNameET = root.findViewById(R.id.userName)

        userNameET?.addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Over the 20-character limit that the toast reports (a keystroke or a pasted
                // text), the text is cut to 20, so the field never holds more than 20.
                if (s != null && s.length > 20) {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.input_too_long, 20),
                        Toast.LENGTH_SHORT
                    ).show()

                    // setText fires onTextChanged again with 20 characters, which fails the length
                    // check, so the listener does not loop.
                    userNameET?.setText(s.take(20).toString(), TextView.BufferType.EDITABLE)
                    // 20 puts the cursor at the end of the shortened text.
                    userNameET?.setSelection(20)

                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {}
        })


        passwordET = root.findViewById(R.id.password)
        saveButton = root.findViewById(R.id.saveDeviceButton)

        loadingDialog = LoadingDialog.loadingDialog(
            requireActivity(),
            ""
        )

        // The QR argument decides where the hardware id comes from. A bare MAC address goes to
        // onlyHwId. Otherwise the text is parsed, and part3 of the result is used as the id.
        if (arguments != null && arguments?.containsKey("QR_CODE_DATA")!!) {
//            Checks if the raw data is a MAC address

            val isOnlyHwId =
                arguments?.getString("QR_CODE_DATA")?.isCorrectMacAddress()

            // isOnlyHwId is null if raw data is null
            if (isOnlyHwId == null) {
                // The key is present but its string is null, so there is nothing to parse.
                throw NullPointerException()
            } else if (isOnlyHwId) {

                // The QR code is only the MAC address
                onlyHwId = arguments?.getString("QR_CODE_DATA")
            } else {
                // Mac address is only a part of the QR code
                qrCodeData =
                    QRCode.createQRCodeData(arguments?.getString("QR_CODE_DATA")!!)
                // A parsed QR code without part3 has no hardware id and is rejected here.
                qrCodeData?.part3?.let { Log.e("qrdata part1", it) } ?: throw NullPointerException()
            }
        }

        // i counts this timer's ticks. It is reset where the timer is started and in onFinish.
        var i = 0

        // This is a 25-second window with one tick per second. On the 25th tick, or at the latest
        // when it finishes (the last tick may be skipped), the loading dialog is closed even if no
        // reply has arrived.
        timer = object : CountDownTimer(25000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                i++
                Log.e("ontick", "$i")
                if (i == 25) {
                    loadingDialog.dismiss()

                }
            }

            // Resetting the count lets the next start count from zero again.
            override fun onFinish() {
                i = 0
                loadingDialog.dismiss()
            }
        }

        saveButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val hwId: String?
                val userName: String
                val rawPassword: String

                // Checks run in the order network, user name, password. Each failure shows a toast
                // and returns before the timer starts or any request is sent.
                if (!NetworkHelper.isNetworkAvailable(requireContext())) {
                    Toast.makeText(context, getString(R.string.no_network_available), Toast.LENGTH_SHORT)
                        .show()
                    return
                }

                // Check if user name is not empty
                if (userNameET?.text.toString().isEmpty().not()) {
                    userName = userNameET?.text.toString()
                } else {
                    Toast.makeText(
                        context,
                        getString(R.string.warning_empty_username),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    return
                }

                // Check if password is not empty
                if (passwordET?.text.toString().isEmpty().not()) {
                    rawPassword = passwordET?.text.toString()
                } else {
                    Toast.makeText(
                        context,
                        getString(R.string.warning_empty_password),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    return
                }

                // The timer starts just before saveData shows the loading dialog, so the dialog is
                // tied to the same 25-second limit.
                i = 0
                timer.start()

                // Check where the MAC address exists, in QR code or not
                hwId = qrCodeData?.part3 ?: onlyHwId
                // The part3 of a parsed QR code takes precedence. onlyHwId is used only when no QR
                // code was parsed.
                saveData(
                    DeviceModel(
                        hardwareId = hwId!!,
                        rawPassword = rawPassword,
                        userName = userName
                    )
                )
            }
        })

        return root
    }

    // Stores the device locally and navigates on without calling the registration API
    private fun testWithoutRegistration(device: DeviceModel) {
        registerDeviceStepOneViewModel.addDevice(device)
        val bundle = Bundle()
        bundle.putString("hwId", device.hardwareId)
        findNavController().navigate(
            R.id.nav_register_device_step_two,
            bundle
        )
    }

    private fun saveData(deviceModel: DeviceModel) {

        loadingDialog.show()

        // Registration sends the device's hardware id with this app's ID and the phone model.
        val authCredential = ELAuthenticationCredentials(
            deviceModel.hardwareId,
            AndroidAppIDManager.getAppID(requireContext()),
            PhoneInfo.getDeviceInfo(AppInfoParams.MODEL)
        )

        val deviceUser = ELDeviceUser(deviceModel.userName, deviceModel.rawPassword)

        // The dialog closes and the timer stops on every reply, so a second save starts a fresh
        // 25-second window. Only a null or empty error list counts as success.
        ELApiService.registerDevice(authCredential, deviceUser) { errors ->
            loadingDialog.dismiss()
            timer.cancel()

            if (errors == null || errors.isEmpty()) {
                // On success the device is stored locally. Then step two is opened with the
                // hardware id under "hwId".
                registerDeviceStepOneViewModel.addDevice(deviceModel)
                // A reply that arrives after the user has left this screen stores the device but
                // opens nothing.
                if (!isAdded) return@registerDevice
                val bundle = Bundle()
                bundle.putString("hwId", deviceModel.hardwareId);
                findNavController().navigate(
                    R.id.nav_register_device_step_two,
                    bundle
                )
            } else if (isAdded) {
                // On failure the fragment stays on this screen. After the user has left it, the
                // errors are not shown.
                ErrorNameHandle.getErrorName(
                    requireContext(),
                    errors
                )
            }
        }
    }
}
