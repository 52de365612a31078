/*
 * Backs a RecyclerView of icon entries held as Int values and inflates each row from
 * item_choose_icon. setList replaces the entries and redraws all rows. setDeviceModel only stores
 * the device the icons are being chosen for and makes no notify call.
 */
package hu.garvibex.ecoline.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.ui.iconChooser.IconChooserViewModel

class IconChooserAdapter(
    private val context: Context,
    private val viewModel: IconChooserViewModel? = null
) : RecyclerView.Adapter<IconChooserAdapter.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var iconList = ArrayList<Int>()
    /**
     * Starts as a default DeviceModel, so it is never null before setDeviceModel is called.
     */
    private var currentDeviceModel = DeviceModel()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.item_choose_icon, parent, false)
        return ViewHolder(view)
    }

    internal fun setDeviceModel(deviceModel: DeviceModel) {
        this.currentDeviceModel = deviceModel
    }


    override fun getItemCount(): Int {
        return iconList.size
    }

    /**
     * The row count tracks this list, so an empty list shows no rows.
     */
    internal fun setList(list: ArrayList<Int>) {
        iconList = list
        notifyDataSetChanged()
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    }
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view){

    }
}
