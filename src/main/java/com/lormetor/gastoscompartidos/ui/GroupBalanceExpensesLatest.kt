/*
 * Relays every expense of one group from the view model's repository to a collector.
 */
package com.lormetor.gastoscompartidos.ui

import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class GroupBalanceExpensesLatest(
    private val viewModel: ExpenseViewModel
) {
    /**
     * Each list from the group's expense flow is passed on as it arrives; with no id, one empty
     * list is emitted and the call ends.
     */
    suspend fun collect(collector: FlowCollector<List<ExpenseEntity>>, id: Long?) {
        collector.emitAll(
            if (id != null) viewModel.repository.getExpensesByGroup(id) else flowOf(emptyList())
        )
    }
}
