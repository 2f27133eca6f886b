package io.github.landebex.soundscape.player

import android.net.Uri

/**
 * An entry of the player's queue.
 *
 * @param uri Source the player opens and plays.
 */
data class MediaItem(val uri: Uri)
