/*
 * Single-method callback interface that receives an integer id for navigation.
 */
package hu.garvibex.ecoline.adapters.interfaces

interface OnNotificationInfoNavigate {
    fun onNotificationInfoNavigate(id: Int)
}
