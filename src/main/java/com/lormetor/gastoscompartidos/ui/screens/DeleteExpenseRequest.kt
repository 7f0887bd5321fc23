/*
 * A callback that stores its fixed expense into the shared expenseToDelete state each time it
 * runs, replacing any earlier value.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.runtime.MutableState
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity

internal class DeleteExpenseRequest(
    private val expense: ExpenseEntity,
    private val expenseToDelete: MutableState<ExpenseEntity?>
) : () -> Unit {
    override fun invoke() {
        expenseToDelete.value = expense
    }
}
