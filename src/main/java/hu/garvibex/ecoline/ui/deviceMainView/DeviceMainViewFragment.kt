/*
 * Shows the device main screen from DeviceMainViewViewModel. onCreateView asks for one device
 * using the deviceId argument and passes each result to setView. It also watches allDevice and
 * rebuilds the pager's pages, one SingleDeviceFragment per hardware id. Both observers use
 * viewLifecycleOwner, so LiveData drops them when the view is destroyed. fireUserEvent sends the
 * hardware id, app id and phone manufacturer through ELApiService and shows any returned errors as
 * a toast.
 */
package hu.garvibex.ecoline.ui.deviceMainView

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.garvibex.elapilibrary.models.ELAuthenticationCredentials
import com.garvibex.elapilibrary.models.ELError
import com.garvibex.elapilibrary.services.ELApiService

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.adapters.DeviceContainerPagerAdapter
import hu.garvibex.ecoline.enums.AppInfoParams
import hu.garvibex.ecoline.helpers.PhoneInfo
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.ui.singleDevice.SingleDeviceFragment

class DeviceMainViewFragment : Fragment() {

    private lateinit var deviceMainViewViewModel: DeviceMainViewViewModel
    private lateinit var deviceMainViewPagerAdapter : DeviceContainerPagerAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_device_main, container, false)
        deviceMainViewViewModel =
            ViewModelProvider(this).get(DeviceMainViewViewModel::class.java)
        Log.e("asdasd", arguments?.getString("t"))
        // Bundle.getInt returns 0 when "deviceId" is missing. Null is passed only when the
        // fragment has no arguments.
        deviceMainViewViewModel.getSingleDevice(arguments?.getInt("deviceId")).observe(viewLifecycleOwner, Observer<DeviceModel> {
            setView(it)
            Log.e("asd", it.toString())
        })
        deviceMainViewViewModel.allDevice.observe(viewLifecycleOwner, Observer<ArrayList<DeviceModel>> {
            it?.let {
                val items = ArrayList<Fragment>()
                // Pages follow the list order. For example, devices [A, B] become the page for A,
                // then the page for B.
                items.addAll(it.map { deviceModel ->
                    SingleDeviceFragment.createInstance(deviceModel.hardwareId)
                })
                // The list is replaced on every emission, so the pages always match the latest
                // allDevice value.
                deviceMainViewPagerAdapter.setList(list = items)
            }
        })

        return root
    }

    private fun fireUserEvent(hwID: String) {
        var credentials = ELAuthenticationCredentials()
        credentials.hardwareId = hwID
        credentials.appId = AndroidAppIDManager.getAppID(requireContext())
        credentials.phoneModelName = PhoneInfo.getDeviceInfo(AppInfoParams.MANUFACTURE)
        // A null or empty error list shows nothing. Only a non-empty list is shown, as its
        // toString text.
        ELApiService.fireUserEvent(credentials) { errors: ArrayList<ELError>? ->
            if (errors != null && errors.size > 0) {
                Toast.makeText(context, errors.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setView(deviceModel: DeviceModel?) {

    }
}
