/*
 * Lets the user pick one expense category from a horizontally scrolling row of chips under a bold,
 * primary-colored title. The selection lives in the caller's MutableState<String>, which holds the
 * chosen category's name. Each chip compares that name with its own to decide whether it shows as
 * selected. Clicking a chip writes its name back, so every chip redraws from the one shared value.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lormetor.gastoscompartidos.R
import com.lormetor.gastoscompartidos.ui.groupIcons

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LazyItemScope.AddExpenseCategoryItem(
    selectedCategory: MutableState<String>
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
            text = stringResource(id = R.string.category)
        )
        LazyRow(
            modifier = Modifier
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // groupIcons is turned into a list of (name, icon) pairs, so the chips appear in its
            // iteration order, and each name serves as both the chip label and the stored value.
            // If selectedCategory holds a string that matches no name, no chip is selected.
            // Clicking a chip that is already selected writes the same value again, so a selection
            // can never be cleared.
            items(
                items = groupIcons.toList()
            ) { (name, icon) ->
                FilterChip(
                    selected = selectedCategory.value == name,
                    onClick = { selectedCategory.value = name },
                    label = { Text(text = name) },
                    leadingIcon = { Icon(imageVector = icon, contentDescription = null) }
                )
            }
        }
    }
}
