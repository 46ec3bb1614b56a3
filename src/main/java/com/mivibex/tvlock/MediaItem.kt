package com.mivibex.tvlock

import android.net.Uri

/**
 * عنصر وسائط: مفتاح، ‏Uri، نوع، وتسمية.
 */
data class MediaItem(
    val key: String,
    val uri: Uri,
    val kind: String,           // "image" | "video"
    val label: String,
) {
    /**
     * Only the exact string "image" counts; every other kind is non-image.
     */
    val isImage get() = kind == "image"
}
