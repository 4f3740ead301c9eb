/*
 * Stand-in for the system WebView provider's part of WebChromeClient.FileChooserParams, which
 * Robolectric lacks: parseResult turns the picker's result into the Uris that the page receives.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val uris = listOfNotNull(data.data) + List(clip?.itemCount ?: 0) { clip!!.getItemAt(it).uri }
            return uris.distinct().toTypedArray().takeIf { it.isNotEmpty() }
        }
    }
}
