/*
 * Shows the home screen. It inflates fragment_home, takes a HomeViewModel scoped to this fragment
 * and copies the view model's text LiveData into the text_home view on every change.
 */
package hu.garvibex.ecoline.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import hu.garvibex.ecoline.R

class HomeFragment : Fragment() {

    private lateinit var homeViewModel: HomeViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        homeViewModel =
            ViewModelProviders.of(this).get(HomeViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_home, container, false)
        val textView: TextView = root.findViewById(R.id.text_home)
        // Observation is tied to the fragment's lifecycle, so updates stop when it is destroyed.
        // The current value is delivered once observation becomes active.
        homeViewModel.text.observe(this, Observer {
            textView.text = it
        })
        return root
    }
}
