/*
 * Shows a device's push notification settings in a list, lets the user change them and sends the
 * changes to the server. onCreateView shows a loading dialog and hands it to the view model. It
 * then loads the device named by the hwId argument and observes the settings the view model
 * fetches; the first non-null list closes the dialog, stops the timeout timer and fills the
 * adapter. Adapter selections are merged into changedPushSettingsList, which the save button
 * converts and posts with credentials built from the app id, the device hardware id and the phone
 * model. A save without errors pops the back stack.
 */
package hu.garvibex.ecoline.ui.pushSettings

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

import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvibex.elapilibrary.models.ELAuthenticationCredentials
import com.garvibex.elapilibrary.services.ELApiService

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.adapters.PushSettingsAdapter
import hu.garvibex.ecoline.dialogs.LoadingDialog
import hu.garvibex.ecoline.enums.AppInfoParams
import hu.garvibex.ecoline.helpers.ErrorNameHandle
import hu.garvibex.ecoline.helpers.NetworkHelper
import hu.garvibex.ecoline.helpers.PhoneInfo
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.PushSetting
import hu.garvibex.ecoline.ui.deviceSettingsActivity.DeviceSettingsActivity

class PushSettingsFragment : Fragment() {

    private lateinit var viewModel: PushSettingsViewModel
    private var title: TextView? = null
    private var saveButton: Button? = null
    var currentDeviceModel: DeviceModel? = null
    var dialogLoading: Dialog? = null
    private lateinit var timer: CountDownTimer
    /**
     * Holds the edits gathered from the adapter while this view exists; items equal to a newer
     * selection are replaced, not duplicated, and only this list is sent on save.
     */
    val changedPushSettingsList: ArrayList<PushSetting> = ArrayList()

    private var recyclerView: RecyclerView? = null
    private lateinit var adapterPushSetting: PushSettingsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_push_settings, container, false)
        viewModel = ViewModelProvider(this).get(PushSettingsViewModel::class.java)
        DeviceSettingsActivity.currentFragment(this)
        // Shown before any request starts; the loaded list, the timer, a failed load in the view
        // model or the save callback closes it.
        dialogLoading = LoadingDialog.loadingDialog(activity!!, "")
        // The view model keeps this dialog so it can dismiss it itself when the settings request
        // fails or returns nothing.
        viewModel.setDialog(dialogLoading)
        dialogLoading?.show()

        title = root.findViewById(R.id.notificationFilterTitle)
        recyclerView = root.findViewById(R.id.pushSettingsRecyclerView)
        saveButton = root.findViewById(R.id.pushSettingsSaveButton)

        recyclerView?.layoutManager = LinearLayoutManager(context)
        adapterPushSetting = PushSettingsAdapter(context!!, object : PushSettingsAdapter.OnSelectedPushSettings{
            override fun onSelectedPushSettings(selectedItems: ArrayList<PushSetting>) {
                Log.e("selectedItems", selectedItems.toString() )
                // An empty selection discards every change gathered so far.
                if (selectedItems.isEmpty()){
                    changedPushSettingsList.clear()
                }else{
                    // Items equal to a new selection are removed first, so stored [A, B] with
                    // selection [B2], where B2 equals B, becomes [A, B2].
                    for (item in selectedItems){
                        if (changedPushSettingsList.contains(item)){
                        changedPushSettingsList.remove(item)
                        }
                    }
                    changedPushSettingsList.addAll(selectedItems)
                }
            }
        })

        saveButton?.setOnClickListener(View.OnClickListener {
            // Without a network the save is dropped before the dialog is shown.
            if (NetworkHelper.isNetworkAvailable(context!!) == false) {
                Toast.makeText(context!!, getString(R.string.no_network_available), Toast.LENGTH_SHORT).show()
                return@OnClickListener
            }
            val phoneName = PhoneInfo.getDeviceInfo(AppInfoParams.MODEL)
            dialogLoading?.show()
            val credential = ELAuthenticationCredentials()
            credential.appId = AndroidAppIDManager.getAppID(context!!)
            // Throws if no device was loaded, for example when the hwId argument is missing.
            credential.hardwareId = currentDeviceModel?.hardwareId!!
            credential.phoneModelName = phoneName
            val pushSettingsArrayApi = PushSetting.createListForApi(changedPushSettingsList)

            ELApiService.modifyPushSettings(
                credential,
                pushSettingsArrayApi
            ) { errors ->
                dialogLoading?.dismiss()
                // The dialog is closed in both branches, and the fragment leaves the screen only
                // when no error came back.
                if (errors != null && errors.size > 0) {
                    ErrorNameHandle.getErrorName(context!!, errors)
                } else {
                    findNavController().popBackStack()
                }
            }

            Log.e("array for api->",changedPushSettingsList.size.toString() )

            for (item in changedPushSettingsList){
                Log.e("array for api->",item.toString() )
            }



        })


        // Gives up waiting and hides the loading dialog after 25 ticks
        var count = 0
        // The dialog is dismissed on tick 25, or at the latest in onFinish, since the last tick
        // may be skipped.
        timer = object : CountDownTimer(25000, 1000) {
            override fun onFinish() {
                count = 0
                dialogLoading?.dismiss()
            }

            override fun onTick(p0: Long) {
                count += 1
                Log.e("ontick", count.toString())
                if (count == 25) {
                    dialogLoading?.dismiss()
                }
            }
        }
        timer.start()

        // Without an hwId argument no device is loaded, getPushSettings returns null, nothing is
        // observed and only the timer closes the dialog.
        if (arguments != null && arguments!!.containsKey("hwId")) {
            val hwId = arguments!!.getString("hwId")!!
            currentDeviceModel = viewModel.getDevice(hwId)
            title?.setText(currentDeviceModel?.deviceName)
        }
        recyclerView?.adapter = adapterPushSetting
        if (NetworkHelper.isNetworkAvailable(context!!)) {
            val pushSettings: MutableLiveData<ArrayList<PushSetting>>? =
                viewModel.getPushSettings(currentDeviceModel)
            if (pushSettings != null) {
                pushSettings.observe(viewLifecycleOwner,
                    Observer<ArrayList<PushSetting>> {
                        // A null value is ignored, so the dialog stays open and the timer keeps
                        // running.
                        if (it != null) {
                            dialogLoading?.dismiss()
                            timer.cancel()
                            adapterPushSetting.setList(it)
                        }
                    }
                )
            }
        } else {
            Toast.makeText(context, "no internet", Toast.LENGTH_SHORT).show()
        }
        setActionBar()
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the timer so it cannot dismiss the dialog after the view is gone.
        timer.cancel()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Also called at the end of onCreateView, so the toolbar is set up again whenever the view
        // is rebuilt.
        setActionBar()
    }

    /**
     * The host activity must be a DeviceSettingsActivity, since any other host makes the cast
     * throw. Hides the settings icon and shows the notification settings title in the custom
     * toolbar view, and skips each step when the bar or view is null.
     */
    private fun setActionBar() {
        val toolbar: ActionBar? =
            (activity as DeviceSettingsActivity).getSupportActionBar()
        val view = toolbar?.getCustomView()
        toolbar?.setHomeButtonEnabled(true)
        toolbar?.setDisplayShowHomeEnabled(true)
        val settingsIcon = view?.findViewById<ImageView>(R.id.settingsIcon)
        settingsIcon?.visibility = View.GONE
        val text = view?.findViewById<TextView>(R.id.myCustomToolbarText)
        text?.setVisibility(View.VISIBLE)
        text?.setText(getString(R.string.device_notification_settings_title))
    }
}
