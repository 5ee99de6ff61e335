package com.elvelin.inventory.navidad.core.adapters

/** Extra values an adapter attaches to the events of its current ad. */
class EventMetadata
