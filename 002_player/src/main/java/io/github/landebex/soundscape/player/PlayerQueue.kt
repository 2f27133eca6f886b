/*
 * Keeps a playlist and a cursor into it as two separate StateFlows. set and clear replace both.
 * next, prev and jumpTo only move the cursor and return the new current item; when the target is
 * out of range they return null without moving.
 */
package io.github.landebex.soundscape.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory ordered collection of [MediaItem]s with an observable current
 * index.
 */
internal class PlayerQueue {

    private val _items = MutableStateFlow<List<MediaItem>>(emptyList())
    val items: StateFlow<List<MediaItem>> = _items.asStateFlow()

    /**
     * -1 means there is no current item; set and clear leave it at -1 exactly when the list is
     * empty.
     */
    private val _currentIndex = MutableStateFlow(-1)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    val current: MediaItem? get() = _items.value.getOrNull(_currentIndex.value)
    val nextItem: MediaItem? get() = _items.value.getOrNull(_currentIndex.value + 1)
    val prevItem: MediaItem? get() = _items.value.getOrNull(_currentIndex.value - 1)
    val hasNext: Boolean get() = _currentIndex.value < _items.value.lastIndex
    val hasPrev: Boolean get() = _currentIndex.value > 0

    fun set(items: List<MediaItem>, startAt: Int = 0) {
        _items.value = items
        // startAt is clamped, so startAt 7 on three items gives index 2, and -4 gives 0.
        _currentIndex.value = if (items.isEmpty()) -1 else startAt.coerceIn(0, items.lastIndex)
    }

    fun next(): MediaItem? {
        if (!hasNext) return null
        // The cursor moves first, so current returns the new item.
        _currentIndex.value += 1
        return current
    }

    fun prev(): MediaItem? {
        if (!hasPrev) return null
        _currentIndex.value -= 1
        return current
    }

    fun jumpTo(index: Int): MediaItem? {
        val list = _items.value
        if (list.isEmpty() || index !in list.indices) return null
        _currentIndex.value = index
        return current
    }

    fun clear() {
        _items.value = emptyList()
        _currentIndex.value = -1
    }
}
