package com.elvelin.inventory.api.adapter

import android.view.View

/** The app's views a native ad is drawn into, by asset name. */
class NativeAdPlaceholderViews(val views: Map<String, View>)
