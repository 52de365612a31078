/*
 * Shows notifications grouped by day, where each outer row holds a date heading and its own nested
 * RecyclerView listing that group's notifications. setList replaces the whole group list and
 * redraws it. onBindViewHolder formats the group's date, sorts the group's items newest first and
 * hands a copy to a new NotificationAdapter. Timestamps arrive as strings and are read as either
 * seconds or milliseconds.
 */
package hu.garvibex.ecoline.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.models.NotificationHelpModel
import hu.garvibex.ecoline.models.NotificationModel

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Locale

class NotificationListAdapter(private val context: Context) :
    RecyclerView.Adapter<NotificationListAdapter.NotificationViewHolder>() {

    /**
     * setList swaps in the caller's list object itself, so later changes the caller makes to that
     * list are visible here.
     */
    private var notificationList = ArrayList<NotificationHelpModel>()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NotificationViewHolder {
        val itemView = inflater.inflate(R.layout.item_notification_date, parent, false)
        return NotificationViewHolder(itemView)
    }

    inner class NotificationViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val date: TextView = itemView.findViewById(R.id.notificationItemDateTitle)
        val recyclerView: RecyclerView = itemView.findViewById(R.id.notificationItemRecyclerView)
    }

    /**
     * notifyDataSetChanged redraws every row because no per-item difference is computed.
     */
    internal fun setList(list: ArrayList<NotificationHelpModel>) {
        notificationList = list
        notifyDataSetChanged()
    }


    override fun getItemCount() = notificationList.size


    override fun onBindViewHolder(
        holder: NotificationViewHolder,
        position: Int
    ) {
        val item = notificationList[position]
        holder.date.text = getDateFromTS(item.date)

        // A new inner adapter and layout manager are created on every bind, including when a row
        // is recycled.
        val notificationAdapter = NotificationAdapter(context)
        // Sorts item.list in place, descending by timestamp parsed as Long, so "1700000000" comes
        // before "1600000000". A non-numeric timestamp makes toLong throw.
        Collections.sort(item.list, Comparator { n1, n2 ->
            if (n1.timestamp.toLong() > n2.timestamp.toLong()) {
                return@Comparator -1
            } else if (n1.timestamp.toLong() < n2.timestamp.toLong()) {
                return@Comparator 1
            } else {
                return@Comparator 0
            }
        })
        // The inner adapter receives a new ArrayList copy of the sorted group.
        notificationAdapter.setList(ArrayList<NotificationModel>(item.list))
        holder.recyclerView.layoutManager = LinearLayoutManager(context)
        holder.recyclerView.adapter = notificationAdapter
    }

    private fun getDateFromTS(ts: String): String {
        val sdf = SimpleDateFormat("yyyy MMM dd.", Locale.getDefault())
        val converted: Long
        val netDate: Date
        // A 10-character string is taken as Unix seconds and multiplied by 1000, so "1700000000"
        // becomes 1700000000000 ms. Any other length is used as milliseconds as is, and the result
        // is formatted as year, abbreviated month and day in the default locale.
        converted = if (ts.length == 10) {
            ts.toLong() * 1000 //convert ts
        } else ts.toLong()
        netDate = Date(converted)

        return sdf.format(netDate)

    }

}
