package com.elvelin.inventory.navidad.o7.services

/** HTTP method of a [NetworkingService] request. */
enum class NetworkRequestType { GET }
