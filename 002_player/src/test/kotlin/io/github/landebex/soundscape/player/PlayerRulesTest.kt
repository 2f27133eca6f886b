/*
 * Tests the player's rules without audio. PlayerStateMachine.transition is checked against a table
 * of start state, event and expected state. PlayerQueue is checked for how it clamps the start
 * index and how it stops at both ends.
 */
package io.github.landebex.soundscape.player

import android.net.Uri
import io.github.landebex.soundscape.core.PlaybackState
import io.github.landebex.soundscape.core.PlaybackState.Buffering
import io.github.landebex.soundscape.core.PlaybackState.Ended
import io.github.landebex.soundscape.core.PlaybackState.Idle
import io.github.landebex.soundscape.core.PlaybackState.Paused
import io.github.landebex.soundscape.core.PlaybackState.Playing
import io.github.landebex.soundscape.core.PlaybackState.Ready
import io.github.landebex.soundscape.core.SoundscapeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {

    @Test
    fun stateMachineMovesOnlyWhereItsRulesAllow() {
        val error = PlaybackState.Error(SoundscapeException("x"))
        // Where the event does not apply, as with Ready on Prepare or Idle on Play, the state is
        // expected to stay the same. Stop leads back to Idle even from Error.
        val cases = listOf(
            Triple(Idle, PlayerEvent.Prepare, Buffering),
            Triple(Ready, PlayerEvent.Prepare, Ready),
            Triple(Buffering, PlayerEvent.BufferReady, Ready),
            Triple(Idle, PlayerEvent.BufferReady, Idle),
            Triple(Ready, PlayerEvent.Play, Playing),
            Triple(Paused, PlayerEvent.Play, Playing),
            Triple(Ended, PlayerEvent.Play, Playing),
            Triple(Buffering, PlayerEvent.Play, Buffering),
            Triple(Idle, PlayerEvent.Play, Idle),
            Triple(Playing, PlayerEvent.Pause, Paused),
            Triple(Ready, PlayerEvent.Pause, Ready),
            Triple(error, PlayerEvent.Stop, Idle),
            Triple(Paused, PlayerEvent.Completed, Ended),
            Triple(Playing, PlayerEvent.Failed(error.cause), error),
        )
        for ((from, event, to) in cases) {
            // The message names the failing pair.
            assertEquals("$from + $event", to, PlayerStateMachine.transition(from, event))
        }
    }

    @Test
    fun queueClampsStartAtAndStopsAtItsEnds() {
        val items = listOf("a", "b", "c").map { MediaItem(Uri.parse(it)) }
        val queue = PlayerQueue()
        // A start index past the end clamps to the last item, so 9 becomes 2; -1 clamps to 0.
        queue.set(items, startAt = 9)
        assertEquals(items[2], queue.current)
        // next at the last item returns null rather than wrapping around.
        assertNull(queue.next())
        queue.set(items, startAt = -1)
        assertEquals(items[0], queue.current)
        assertNull(queue.prev())
        // jumpTo out of range returns null and keeps the index at 0.
        assertNull(queue.jumpTo(3))
        assertEquals(0, queue.currentIndex.value)
        queue.set(emptyList())
        // An empty queue has index -1 and no next item.
        assertEquals(-1, queue.currentIndex.value)
        assertNull(queue.next())
    }
}
