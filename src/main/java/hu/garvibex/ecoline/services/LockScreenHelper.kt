/*
 * Declares an empty singleton object with no members.
 */
package hu.garvibex.ecoline.services

object LockScreenHelper
