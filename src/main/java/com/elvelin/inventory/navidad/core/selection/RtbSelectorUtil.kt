package com.elvelin.inventory.navidad.core.selection

/** Handed to the header-bidding selectors and blocks; they call none of its members. */
class RtbSelectorUtil
