/*
 * A callback that writes the given path into the shared fullImageToShow state, replacing any
 * earlier path.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.runtime.MutableState

internal class FullImageRequest(
    private val fullImageToShow: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(path: String) {
        fullImageToShow.value = path
    }
}
