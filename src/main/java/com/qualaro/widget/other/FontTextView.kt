/*
 * Behaves exactly as TextView and adds no members or overrides.
 */
package com.qualaro.widget.other

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class FontTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs)
