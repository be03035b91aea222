package com.melnoto.sdk.factory

import android.content.Context
import android.graphics.Color
import android.widget.Button
import com.melnoto.sdk.R

/**
 * The close button of the rewarded ad and its end cards.
 */
internal object ButtonFactory {
    fun create(context: Context): Button = Button(context).apply {
        setText(R.string.rtbsdk_close)
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.DKGRAY)
        // The same close text is given to accessibility services as the description.
        contentDescription = context.getString(R.string.rtbsdk_close)
    }
}
