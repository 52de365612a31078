/*
 * Declares the calls a client makes to a remote service: push token registration, device
 * registration and deletion, status queries, reading and changing push settings, and firing a user
 * event. No method returns a value. Each passes its outcome to a completionHandler lambda, which
 * takes a list of ELError and, for the two queries, a list of results as well. Every call except
 * pushTokenRegistration takes ELAuthenticationCredentials.
 */
package com.garvibex.elapilibrary.services.interfaces

import com.garvibex.elapilibrary.models.ELAuthenticationCredentials
import com.garvibex.elapilibrary.models.ELDeviceUser
import com.garvibex.elapilibrary.models.ELError
import com.garvibex.elapilibrary.models.ELPushSetting
import com.garvibex.elapilibrary.models.ELStatus

import java.util.ArrayList

interface ELApiInterface {

    /**
     * Takes a pushToken and appId instead of credentials, so it can be called before any device
     * credentials exist.
     */
    fun pushTokenRegistration(
        pushToken: String,
        appId: String,
        completionHandler: (errors: ArrayList<ELError>) -> Unit
    )
    fun registerDevice(
        credentials: ELAuthenticationCredentials,
        user: ELDeviceUser,
        completionHandler: (errors: ArrayList<ELError>) -> Unit
    )
    fun deleteDevice(credentials: ELAuthenticationCredentials, completionHandler: (errors: ArrayList<ELError>) -> Unit)

    fun unsubscribeStatusPush(
        credentials: ELAuthenticationCredentials,
        completionHandler: (errors: ArrayList<ELError>) -> Unit
    )
    /**
     * Statuses are requested only for the given hardwareIds, and the callback receives them
     * together with any errors.
     */
    fun getStatuses(
        credentials: ELAuthenticationCredentials,
        hardwareIds: ArrayList<String>,
        completionHandler: (statuses: ArrayList<ELStatus>, errors: ArrayList<ELError>) -> Unit
    )

    fun getPushSettings(
        credentials: ELAuthenticationCredentials,
        completionHandler: (pushSettings: ArrayList<ELPushSetting>, errors: ArrayList<ELError>) -> Unit
    )
    /**
     * Takes the same ELPushSetting list type that getPushSettings delivers, so settings read there
     * can be edited and passed back.
     */
    fun modifyPushSettings(
        credentials: ELAuthenticationCredentials,
        pushSettings: ArrayList<ELPushSetting>,
        completionHandler: (errors: ArrayList<ELError>) -> Unit
    )
    fun fireUserEvent(
        credentials: ELAuthenticationCredentials,
        completionHandler: (errors: ArrayList<ELError>) -> Unit
    )

}
