/*
 * Lists push settings as rows with a localized title and a switch, and reports each switch change
 * to an optional listener. onBindViewHolder resolves the title from a string resource named after
 * the setting and wires up the switch. On a toggle, the bound PushSetting object is changed in
 * place and passed to the listener inside a one-element list.
 */
package hu.garvibex.ecoline.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.models.PushSetting

import java.util.ArrayList

/**
 * When listener is null, a toggle only updates the item's isEnabled.
 */
class PushSettingsAdapter(
    private val context: Context,
    private var listener: OnSelectedPushSettings? = null
) :
    RecyclerView.Adapter<PushSettingsAdapter.PushSettingsViewHolder>() {

    private var pushSettingsList = ArrayList<PushSetting>()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PushSettingsViewHolder {
        val itemView = inflater.inflate(R.layout.item_push_settings, parent, false)
        return PushSettingsViewHolder(itemView)
    }

    inner class PushSettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.pushSettingsTitle)
        val switch: SwitchCompat = itemView.findViewById(R.id.pushSettingsSwitch)
    }

    override fun getItemCount() = pushSettingsList.size


    override fun onBindViewHolder(
        holder: PushSettingsViewHolder,
        position: Int
    ) {
        val item = pushSettingsList[position]
        holder.title.text = context.getString(getFormattedStringRes(item.name))
        // A recycled row still holds the listener of the item it showed before.
        holder.switch.setOnCheckedChangeListener(null)
        // Setting isChecked before the new listener is attached keeps the bind itself from
        // triggering a change callback.
        holder.switch.isChecked = item.isEnabled
        // Each bind builds a list holding just this item. The callback removes and re-adds that
        // same object after setting isEnabled to the new switch state, so the listener gets this
        // setting with its updated flag.
        val pushArray = ArrayList<PushSetting>()
        pushArray.add(item)
        holder.switch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (pushArray.contains(item)) {
                pushArray.remove(item)
                item.isEnabled = isChecked
                pushArray.add(item)
                Log.e("removed item->", item.toString())
            }
            Log.e("->", pushArray.toString())
            listener?.onSelectedPushSettings(pushArray)
        }
    }

    internal fun setList(list: ArrayList<PushSetting>) {
        pushSettingsList = list
        notifyDataSetChanged()
    }

    /**
     * Looks up a string resource whose name equals the setting name in the app package.
     * getIdentifier returns 0 when none exists, and the R.string.unknown text is shown instead.
     */
    private fun getFormattedStringRes(name: String): Int {
        var ret = context.resources.getIdentifier(name, "string", context.packageName)
        if (ret != 0) {
            return context.resources.getIdentifier(name, "string", context.packageName)
        }

        return R.string.unknown
    }

    /**
     * Receives the list holding the setting whose switch just changed.
     */
    interface OnSelectedPushSettings {
        fun onSelectedPushSettings(selectedItems: ArrayList<PushSetting>)
    }
}
