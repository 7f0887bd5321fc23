/*
 * Wraps content in a Material 3 light scheme whose primary, secondary and tertiary colors come
 * from the app's color resources. All other roles keep the library defaults, and no dark scheme is
 * used.
 */
package com.lormetor.gastoscompartidos.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.lormetor.gastoscompartidos.R

@Composable
fun GastosCompartidosTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.purple_500),
            secondary = colorResource(R.color.teal_700),
            tertiary = colorResource(R.color.purple_700)
        ),
        content = content
    )
}
