/*
 * Shows notification records as RecyclerView rows, each with an "HH:mm" time and message title, a
 * one-letter icon, and an icon tint chosen by notification type. setList swaps in the data.
 * onBindViewHolder then parses each record's message through NotificationModel's per-type helpers
 * and Android string resources to build the title and letter. For CIDT records it hands the tint
 * choice to tintByContactIdEvent. Tapping a row opens NotificationSingleActivity with that
 * record's id.
 */
package hu.garvibex.ecoline.adapters

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.enums.NotificationTypeEnum
import hu.garvibex.ecoline.models.ControlInfo
import hu.garvibex.ecoline.models.InputInfo
import hu.garvibex.ecoline.models.NotificationModel
import hu.garvibex.ecoline.models.SMSInfo
import hu.garvibex.ecoline.models.SecuritySystemContactId
import hu.garvibex.ecoline.ui.notificationSingle.NotificationSingleActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.anko.backgroundDrawable

/**
 * The context is used for inflating rows, reading strings and colors, and starting the detail
 * activity.
 */
class NotificationAdapter(val context: Context) : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Holds the caller's list itself, not a copy, so the caller's later edits show only after
     * another setList or notify call.
     */
    private var list = ArrayList<NotificationModel>()

    companion object {
        private const val TAG = "NotificationAdapter"
    }

    /**
     * The !! calls make holder creation fail at once if item_notification lacks any of the three
     * ids.
     */
    inner class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val typeIcon: TextView = view.findViewById<TextView>(R.id.notificationItemIcon)!!
        val timeName: TextView = view.findViewById<TextView>(R.id.notificationItemNameDate)!!
        val info: ImageView = view.findViewById<ImageView>(R.id.notificationItemInfo)!!
    }

    /**
     * Redraws every row, because notifyDataSetChanged gives RecyclerView no finer change
     * information.
     */
    fun setList(array: ArrayList<NotificationModel>) {
        list = array
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = list.size

    /**
     * The title and letter are set first. The type blocks below then only add a tint, and in some
     * cases rewrite the letter.
     */
    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val item = list[position]


        holder.timeName.text = generateTitle(item)
        holder.typeIcon.text = getFirstCharByType(item).toString()
        Log.e("NotificationAdapter", "" + getFirstCharByType(item))

        // The wrapped background is put back on the icon at the end of binding, after the tint
        // list has been chosen.
        val wrapped = DrawableCompat.wrap(holder.typeIcon.background)
        // A reused row drops the tint of the item it showed before; types without one stay untinted.
        holder.typeIcon.backgroundTintList = null

        Log.e("item->",item.toString())

        // The !! throws if the message does not parse into a contact ID.
        if (item.type == NotificationTypeEnum.CIDT.value) {
            val contactId = NotificationModel.createSecuritySystemContactId(item.message)
            Log.e("asd->",contactId.toString())
            tintByContactIdEvent(contactId!!,holder, item)
        }

        // SMS forwards always get the green tint; the letter set above is kept.
        if (item.type == NotificationTypeEnum.SMSF.value) {
            val smsInfo = NotificationModel.createSMSInfo(item.message)
            holder.typeIcon.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.mattGreen))
        }

        // Control messages get the yellow tint, and the letter is set again to the same value it
        // got above.
        if (item.type == NotificationTypeEnum.UCM.value) {
            val controlInfo = NotificationModel.createControlInfo(item.message)
            Log.e("asd->",controlInfo.toString())
            holder.typeIcon.text = getFirstCharByType(item).toString()
            holder.typeIcon.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.easyYellow))
            holder.typeIcon
        }



        val title = generateTitle(item)
        // Puts back the wrapped drawable taken before the tint changes.
        holder.typeIcon.backgroundDrawable = wrapped
        // The listener captures this bind's item, so a recycled row opens the record it currently
        // shows. FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
        // Activity.
        holder.itemView.setOnClickListener {
            GlobalScope.launch {
                delay(1)
                val intent = Intent(context, NotificationSingleActivity::class.java)
                intent.putExtra("notificationId", item.id)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }

        }
    }

    // Tints the icon according to the Contact ID event qualifier and event code group
    private fun tintByContactIdEvent(contactId: SecuritySystemContactId, holder: NotificationViewHolder,modelNotification:NotificationModel) {
        Log.e(TAG, contactId.toString())


        // Branch order matters. Qualifier 1 with a code starting with 6 gives grey. Qualifier 1 or
        // 3 with 4 gives blue, and with 1 gives red. For example, qualifier 3 with code 130 gives
        // red, while qualifier 3 with code 602 matches no branch and stays untinted.
        if ( contactId.eventQualifier == 1&&contactId.eventCode.toString().startsWith("6")) {
            holder.typeIcon.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.pureGrey))
        } else if ((contactId.eventQualifier == 1 || contactId.eventQualifier == 3)&&contactId.eventCode.toString().startsWith("4")) {
            holder.typeIcon.text = getFirstCharByType(modelNotification).toString()
            holder.typeIcon.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.maybeBlue))
        } else
        if ((contactId.eventQualifier == 1 || contactId.eventQualifier == 3)&&contactId.eventCode.toString().startsWith("1")) {
            holder.typeIcon.text = getFirstCharByType(modelNotification).toString()
            holder.typeIcon.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.onlyRed))

        }
    }

    /**
     * The input must be non-empty: an empty string throws at the toCharArray()[0] log line, before
     * first() is reached.
     */
    private fun getFirstChar(msg: String) : Char{
        Log.e(TAG,msg)
        Log.e(TAG,"".plus(msg.toCharArray()[0]))

        Log.e(TAG, msg.first().toString())

        return msg.first()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only for layout parameters.
        val view = inflater.inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    /**
     * Gives the time, a space, then the formatted message. An unknown type gives an empty message,
     * so the result is just "14:05 " with a trailing space.
     */
    private fun generateTitle(it: NotificationModel): String {
        return getTimeFromTS(it.timestamp).plus(" ").plus(getFormattedMessages(it))

    }

    private fun getTimeFromTS(ts: String): String {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        // A 12-character timestamp counts hundredths of a second and is scaled up to milliseconds,
        // as on the detail screen; any other length is taken as milliseconds unchanged. Non-digit
        // or empty input makes toLong throw NumberFormatException.
        val currentDate = if (ts.length == 12) ts.toLong() * 10 else ts.toLong()
        return sdf.format(Date(currentDate))
    }

    /**
     * Maps a type to its parsed info object, or to null for unknown types or failed parses.
     */
    private fun getNotificationTypeObj(it: NotificationModel): Any? {
        return when (it.type) {
            NotificationTypeEnum.UCM.value -> {

                NotificationModel.createControlInfo(it.message)
            }
            NotificationTypeEnum.SMSF.value -> {
                NotificationModel.createSMSInfo(it.message)
            }
            NotificationTypeEnum.ZINT.value -> {
                NotificationModel.createInputInfo(it.message)
            }
            NotificationTypeEnum.CIDT.value -> {
                NotificationModel.createSecuritySystemContactId(it.message)
            }
            else -> {
                null
            }
        }
    }

    /**
     * Expects the object that getNotificationTypeObj returned for the same type. A mismatched or
     * null object makes the cast throw. The result joins the object's fields with commas, and
     * unknown types give "".
     */
    private fun getEventName(type: String?, it: Any?): String {

        return when (type) {
            NotificationTypeEnum.UCM.value -> {
                val c = it as ControlInfo
                "${c.name},${c.command},${c.mobileName}"

            }
            NotificationTypeEnum.SMSF.value -> {
                val s = it as SMSInfo
                "${s.message},${s.phoneNumber}"
            }
            NotificationTypeEnum.ZINT.value -> {
                val i = it as InputInfo
                "${i.inputNumber},${i.inputQualifier}"

            }
            NotificationTypeEnum.CIDT.value -> {
                val s = it as SecuritySystemContactId
                "${s.accountNumber},${s.contactIdAll},${s.eventCode},${s.eventQualifier},${s.partitionNumber},${s.zoneNumber}"
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Unknown types, and SMSF when parsing fails or the SMS text is empty, give a blank icon
     * letter. ZINT and CIDT throw if the helper returns no string resource.
     */
    private fun getFirstCharByType(it: NotificationModel): Char {
        return when (it.type) {
            NotificationTypeEnum.UCM.value -> {
                val controlInfo = NotificationModel.createControlInfo(it.message)
                // For control messages the letter is the first character of the formatted title
                // from getFormattedMessages, not of the raw control name.
                getFirstChar(getFormattedMessages(it)!!)
            }
            NotificationTypeEnum.SMSF.value -> {
                val smsInfo = NotificationModel.createSMSInfo(it.message)
                smsInfo?.message?.takeIf(String::isNotEmpty)?.let(::getFirstChar) ?: ' '
            }
            NotificationTypeEnum.ZINT.value -> {
                val inputInfo = NotificationModel.createInputInfo(it.message)
                // The helper gives a string resource id. The letter comes from that resource's
                // unformatted text, so any leading placeholder is not filled in.
                getFirstChar(context.getString(NotificationModel.getFormattedZintString(inputInfo, context.resources, context.packageName)!!))

            }
            NotificationTypeEnum.CIDT.value -> {
                val securitySystemContactId = NotificationModel.createSecuritySystemContactId(it.message)

                getFirstChar(context.getString(NotificationModel.getFormattedEventString(securitySystemContactId, context.resources, context.packageName)!!))
            }
            else -> {
                ' '
            }
        }
    }


    /**
     * Returns null only for a null model; any model with an unknown type gives "".
     */
    private fun getFormattedMessages(it: NotificationModel?): String? {
        if (null == it)
            return null
        var msg = ""
        when (it.type) {
            // Control messages and SMS forwards share the notification_control_type format, filled
            // with the control name or the phone number.
            NotificationTypeEnum.UCM.value -> {
                val controlInfo = NotificationModel.createControlInfo(it.message)
                msg = context.resources.getString(R.string.notification_control_type, controlInfo?.name)
            }
            NotificationTypeEnum.SMSF.value -> {
                val smsInfo = NotificationModel.createSMSInfo(it.message)
                msg = context.resources.getString(R.string.notification_control_type, smsInfo?.phoneNumber)
            }
            NotificationTypeEnum.ZINT.value -> {
                val inputInfo = NotificationModel.createInputInfo(it.message)
                // The resource id depends on the parsed input and is formatted with its input
                // number; the !! throws if no resource is found.
                msg = context.resources.getString(
                    NotificationModel.getFormattedZintString(
                        inputInfo,
                        context.resources,
                        context.packageName
                    )!!, inputInfo?.inputNumber
                )
            }
            NotificationTypeEnum.CIDT.value -> {
                val securitySystemContactId = NotificationModel.createSecuritySystemContactId(it.message)
                // Contact ID events use the resource text as it is, with no format arguments.
                msg =
                    context.resources.getString(
                        NotificationModel.getFormattedEventString(
                            securitySystemContactId,
                            context.resources,
                            context.packageName
                        )!!
                    )
            }

        }
        return msg
    }

}
