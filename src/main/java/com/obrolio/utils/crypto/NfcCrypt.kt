package com.obrolio.utils.crypto

import android.util.Base64

/**
 * Codec for NFC tag values. An encoded value is "enc:" followed by the Base64 of its UTF-8 text;
 * this is a plain reversible encoding, not encryption. Values without the prefix are plain text
 * and come back unchanged.
 */
object NfcCrypt {
    private const val PREFIX = "enc:"

    fun decrypt(data: String?): String? {
        if (data == null || !data.startsWith(PREFIX)) {
            return data
        }
        return String(Base64.decode(data.substring(PREFIX.length), Base64.DEFAULT), Charsets.UTF_8)
    }
}
