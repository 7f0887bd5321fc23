/*
 * Renders one expense row from an untyped item list: the entry at the given index is cast to
 * ExpenseEntity, its payer is looked up in the friends state, and remembered callback objects are
 * passed to ExpenseItem. Those objects are built around the navigation lambda and the shared
 * expenseToDelete and fullImageToShow states.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity

/**
 * One expense row of a lazy list. A read-only list (the archived expenses) shows the same row
 * without edit or delete: only the ticket tap works there.
 */
class ExpenseItemsContent(
    private val items: List<Any>,
    private val amIAdmin: Boolean,
    private val onNavigateToAddExpense: (Long?) -> Unit,
    private val friends: State<List<FriendEntity>>,
    private val expenseToDelete: MutableState<ExpenseEntity?>,
    private val fullImageToShow: MutableState<String?>,
    private val readOnly: Boolean = false
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if that entry is not an ExpenseEntity.
        val expense = items[index] as ExpenseEntity
        // Null when no friend id matches payerId.
        val payer = friends.value.firstOrNull { it.id == expense.payerId }
        // Unkeyed, so the object built on first composition is kept for this row.
        val onShowImage = remember {
            FullImageRequest(fullImageToShow)
        }
        if (readOnly) {
            // Expenses listed here get no-op delete and toggle actions
            val onDelete: () -> Unit = remember { {} }
            val onToggle: () -> Unit = remember { {} }
            // amIAdmin is passed as false here, whatever the constructor received.
            ExpenseItem(
                expense = expense,
                payer = payer,
                amIAdmin = false,
                onEdit = onToggle,
                onDelete = onDelete,
                onShowImage = onShowImage
            )
        } else {
            // Keyed on the expense so edited or reused rows get a callback for the current
            // expense.
            val onEdit = remember(onNavigateToAddExpense, expense) {
                NavigateToEditExpense(onNavigateToAddExpense, expense)
            }
            val onDelete = remember(expense) {
                DeleteExpenseRequest(expense, expenseToDelete)
            }
            ExpenseItem(
                expense,
                payer,
                amIAdmin,
                onEdit,
                onDelete,
                onShowImage
            )
        }
    }
}
