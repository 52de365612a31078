/*
 * Pairs each API command with its wire string: the first two entries are URL path segments, the
 * rest are command names.
 */
package com.garvibex.elapilibrary.enums

enum class ApiCommand(val stringKey: String) {
    COMMAND_ENDPOINT("/command"),
    REGISTER_ENDPOINT("/register"),
    ADD_APP_ID("addAppid"),
    DELETE_APPID("deleteAppid"),
    GET_SETTINGS("getSettings"),
    MODIFY_SETTINGS("modifySettings"),
    FIRE_CUSTOM_EVENT("fireCustomEvent"),
    GET_STATES("getStates"),
    STOP_STATES("stopStates"),
}
