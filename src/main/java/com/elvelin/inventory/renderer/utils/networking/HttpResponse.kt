package com.elvelin.inventory.renderer.utils.networking

data class HttpResponse(val body: String?, val code: Int)
