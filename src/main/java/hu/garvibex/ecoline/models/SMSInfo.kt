/*
 * Holds the phone number and text parsed by createSMSInfo.
 */
package hu.garvibex.ecoline.models

data class SMSInfo(var phoneNumber: String = "", var message: String = "")
