package com.elvelin.inventory.api.adapter

/** A network module's provider of the permissions it needs, registered with the SDK. */
interface AdProviderPermissions
