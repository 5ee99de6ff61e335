package com.elvelin.inventory.navidad.o7.services

import java.io.IOException

/** A reply whose HTTP status is not a success, thrown by [NetworkingService.fetch]. */
class HttpException(val statusCode: Int, override val message: String?) : IOException("HTTP $statusCode: $message")
