package com.elvelin.inventory.renderer.internal.vast.om

import java.net.URL

/** One verification script of a VAST ad: the vendor, the script's URL and its parameters. */
class OMVerificationParameters(val vendor: String?, val vendorUrl: URL?, val paramsVal: String?)
