package com.elvelin.inventory.networking

/** The outcome of a GET through [Http]: [body] only for status 200. */
data class HttpResponse(val body: String?, val code: Int)
