/*
 * Icon selection screen. It inflates its layout, obtains an IconChooserViewModel scoped to this
 * activity and creates an IconChooserAdapter with the activity as context.
 */
package hu.garvibex.ecoline.ui.iconChooser

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.adapters.IconChooserAdapter
import org.jetbrains.anko.doAsync

class IconChooserActivity : AppCompatActivity() {

    private lateinit var iconChooserViewModel: IconChooserViewModel

    private lateinit var iconAdapter: IconChooserAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_icon_chooser)

        // ViewModelProviders hands back the same instance across configuration changes of this
        // activity.
        iconChooserViewModel = ViewModelProviders.of(this).get(IconChooserViewModel::class.java)

        doAsync {
        }

        iconAdapter = IconChooserAdapter(this)
    }
}
