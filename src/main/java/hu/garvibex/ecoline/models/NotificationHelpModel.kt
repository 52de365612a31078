/*
 * Groups a list of NotificationModel entries under a date string.
 */
package hu.garvibex.ecoline.models

data class NotificationHelpModel(
    val date: String,
    val list: List<NotificationModel>
)
