package com.garvibex.elapilibrary.helpers

class ELApiUrl {

    companion object {
        // The JVM system property "elapi.url" points the app at another server, e.g. the stand-in on this machine.
        private val URL get() = System.getProperty("elapi.url") ?: "https://api.example:2030/ecoline/v1"

        fun createURLWithRequests(request: String): String {
            return "$URL$request"
        }
    }
}
