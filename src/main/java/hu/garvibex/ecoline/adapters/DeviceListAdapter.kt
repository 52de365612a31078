/*
 * Backs a RecyclerView of DeviceModel entries, inflating each row from device_list_item, with the
 * row count following the list last passed to setList.
 */
package hu.garvibex.ecoline.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.models.DeviceModel

class DeviceListAdapter(private val context: Context) : RecyclerView.Adapter<DeviceListAdapter.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var list = ArrayList<DeviceModel>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.device_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = TODO("not implemented")
    /**
     * Keeps the caller's list by reference and redraws every row, so later changes to that list
     * show only after another notify call.
     */
    internal fun setList(array: ArrayList<DeviceModel>) {
        list = array
        notifyDataSetChanged()
    }
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)
}
