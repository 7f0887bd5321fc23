/*
 * Feeds pinch and drag gestures into caller-owned scale and offset state, keeping scale between 1
 * and 5.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectZoomAndPan(
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
        if (scale.floatValue > 1f) {
            offset.value += pan
        } else {
            // At scale 1, panning is disabled and the offset is recentred.
            offset.value = Offset.Zero
        }
    }
}
