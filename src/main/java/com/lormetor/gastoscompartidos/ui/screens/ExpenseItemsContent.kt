package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity

private class ExpenseItemsContent(
    private val items: List<ExpenseEntity>,
    private val friends: State<List<FriendEntity>>,
    private val fullImageToShow: MutableState<Any?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val expense = items[index]
        // Null when no friend has the expense's payerId; ExpenseItem then gets no payer.
        val payer = friends.value.find { it.id == expense.payerId }

        // Expenses listed here get no-op delete and toggle actions
        val onDelete: () -> Unit = remember { {} }
        val onToggle: () -> Unit = remember { {} }
        // remember keeps one lambda instance across recompositions, so ExpenseItem gets the same
        // callbacks each time.
        val onImageClick: (Any?) -> Unit = remember { { image -> fullImageToShow.value = image } }

        ExpenseItem(
            expense = expense,
            payer = payer,
            isSavings = false,
            onDelete = onDelete,
            onToggle = onToggle,
            onImageClick = onImageClick
        )
    }
}
