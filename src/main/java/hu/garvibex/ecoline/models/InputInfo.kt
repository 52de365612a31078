/*
 * Pairs an input number with its qualifier, both defaulting to zero.
 */
package hu.garvibex.ecoline.models

data class InputInfo (
    var inputNumber: Int = 0,
    var inputQualifier: Int = 0
)
