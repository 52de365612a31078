/*
 * Bundles a control's name, its mobile name and a command string.
 */
package hu.garvibex.ecoline.models

data class ControlInfo(
    var name: String = "",
    var mobileName: String = "",
    var command: String = ""
)
