/*
 * Builds the device list screen. It gets a view model scoped to this fragment, inflates the
 * fragment_device_main layout and creates a DeviceListAdapter from the fragment's context.
 */
package hu.garvibex.ecoline.ui.deviceListView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.adapters.DeviceListAdapter

class DeviceListViewFragment : Fragment() {

    private lateinit var deviceListViewViewModel: DeviceListViewViewModel
    private var deviceListRecyclerView: RecyclerView? = null
    private var devicesAdapter: DeviceListAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the same instance is returned while the fragment lives, even
        // if its view is rebuilt.
        deviceListViewViewModel = ViewModelProviders.of(this).get<DeviceListViewViewModel>(DeviceListViewViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_device_main, container, false)

        // The context is non-null here because onCreateView runs only after the fragment is
        // attached.
        devicesAdapter = DeviceListAdapter(context!!)
        return root
    }
}
