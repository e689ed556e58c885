package com.garvovik.letsgo.car.driver.anko

import android.net.Uri
import android.widget.ImageView
import android.widget.TextView

/**
 * A colour value, not a colour resource id.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/**
 * Set only: an ImageView does not keep the URI it was given.
 */
var ImageView.imageURI: Uri?
    get() = throw UnsupportedOperationException("ImageView.imageURI can only be set")
    set(value) = setImageURI(value)
