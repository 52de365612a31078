/*
 * Inflates the start layout and, from the main thread, observes the full device list in the Room
 * database. It then navigates to the add-device destination when the list is null or empty, and to
 * the device container otherwise.
 */
package hu.garvibex.ecoline.ui.startController

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.databases.ELRoomDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StartControllerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        GlobalScope.launch {
            // The block is posted to the main thread, so it runs after onCreateView returns and
            // viewLifecycleOwner exists. The observer navigates again on each list it receives.
            withContext(Dispatchers.Main) {
                ELRoomDatabase.getDatabase(requireContext()).deviceDAO()!!.getAllDevice()
                    .observe(viewLifecycleOwner, Observer { devices ->
                        if (devices.isNullOrEmpty()) findNavController().navigate(R.id.nav_add_device)
                        else findNavController().navigate(R.id.nav_device_container)
                    })
            }
        }

        return LayoutInflater.from(context).inflate(R.layout.fragment_start_controller, container, false)
    }

}
