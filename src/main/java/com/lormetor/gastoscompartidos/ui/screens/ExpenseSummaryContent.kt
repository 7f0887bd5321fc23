/*
 * Renders a spending summary as a reusable composable: a label naming the active date filter, the
 * group total in euros, and, when categories exist, a horizontally scrolling row of per-category
 * cards. The three `State` holders are read inside `invoke`, so Compose recomposes this content
 * whenever any of them changes.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

import com.lormetor.gastoscompartidos.R
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.ui.DateFilter

class ExpenseSummaryContent(
    private val expensesByCategory: State<Map<String, Double>>,
    private val currentDateFilter: State<DateFilter>,
    private val expenses: State<List<ExpenseEntity>>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(Dp(16.0f)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // Reading `.value` inside the composable subscribes this scope to the filter, so
            // changing the filter rebuilds the label.
            val date = currentDateFilter.value
            // Only `TODAY`, `THIS_WEEK` and `THIS_MONTH` get a suffix; for example, `THIS_WEEK`
            // yields the total label, then " (", the this-week label and ")". Any other filter
            // shows the bare label.
            val totalGroupSpentLabel = when (date) {
                DateFilter.TODAY -> stringResource(R.string.total_group_spent) + " (" + stringResource(R.string.filter_today) + ")"
                DateFilter.THIS_WEEK -> stringResource(R.string.total_group_spent) + " (" + stringResource(R.string.filter_this_week) + ")"
                DateFilter.THIS_MONTH -> stringResource(R.string.total_group_spent) + " (" + stringResource(R.string.filter_this_month) + ")"
                else -> stringResource(R.string.total_group_spent)
            }
            val colorScheme = MaterialTheme.colorScheme
            Text(
                text = totalGroupSpentLabel,
                fontWeight = FontWeight.Medium,
                color = colorScheme.onSecondaryContainer.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelLarge
            )
            Spacer(modifier = Modifier.height(Dp(4.0f)))
            // The headline total sums the expense list itself, not the category map, so both can
            // come from different states; an empty list gives 0.0.
            // String.format uses the default locale, so 12.5 shows as "€12.50" or "€12,50"
            // depending on the device.
            Text(
                text = String.format("€%.2f", expenses.value.sumOf { it.amount }),
                fontWeight = FontWeight.ExtraBold,
                color = colorScheme.primary,
                style = MaterialTheme.typography.headlineMedium
            )
            // The whole category section, heading included, is skipped when the map is empty, even
            // if the expense list still has entries.
            if (expensesByCategory.value.isNotEmpty()) {
                Spacer(modifier = Modifier.height(Dp(16.0f)))
                Text(
                    text = "Gastos por categoría",
                    color = colorScheme.onSecondaryContainer.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(modifier = Modifier.height(Dp(8.0f)))
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(Dp(12.0f))
                ) {
                    // `toList` turns each map entry into a `Pair`, so `first` is the category key
                    // and `second` its amount; cards appear in the map's iteration order.
                    items(expensesByCategory.value.toList()) { cat ->
                        CategorySummaryCard(
                            category = cat.first,
                            amount = cat.second
                        )
                    }
                }
            }
        }
    }
}
