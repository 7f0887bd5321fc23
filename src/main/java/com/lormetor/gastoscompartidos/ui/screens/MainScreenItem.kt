/*
 * Draws one entry of a lazy list from category and amount pairs. Because invoke extends
 * LazyItemScope, a list's items block can call it with each index; it shows a tinted circular
 * icon, a spacer, then the category name above the formatted amount.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class MainScreenItem(
    val items: List<Pair<String, Double>>
) {
    @Composable
    operator fun LazyItemScope.invoke(it: Int) {
        // The index must be below items.size or the lookup throws; the pair's first value becomes
        // the category and its second the amount.
        val (category, amount) = items[it]
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 24 dp circle filled with the primary colour at 10% opacity sits behind the
            // category icon.
            Surface(
                modifier = Modifier.size(24.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
            ) {
                CategoryIcon(category)
            }
            Spacer(
                modifier = Modifier.width(6.dp)
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = category,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSecondaryContainer
                )
                Text(
                    text = "\u20ac%.2f".format(amount),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
