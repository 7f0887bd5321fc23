/*
 * A callback that calls onNavigateToAddExpense with its fixed expense's id each time it runs.
 */
package com.lormetor.gastoscompartidos.ui.screens

import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity

internal class NavigateToEditExpense(
    private val onNavigateToAddExpense: (Long?) -> Unit,
    private val expense: ExpenseEntity
) : () -> Unit {
    override fun invoke() {
        onNavigateToAddExpense(expense.id)
    }
}
