package com.garvibex.elapilibrary.helpers

class ELApiUrl {

    companion object {
        private const val URL = "https://api.example:2030/ecoline/v1"

        fun createURLWithRequests(request: String): String {
            return "$URL$request"
        }
    }
}
