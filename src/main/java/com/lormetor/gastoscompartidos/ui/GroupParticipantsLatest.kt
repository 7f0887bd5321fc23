/*
 * Relays the expense participant rows of one group from the view model's repository to a
 * collector.
 */
package com.lormetor.gastoscompartidos.ui

import com.lormetor.gastoscompartidos.data.local.entity.ExpenseParticipantEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class GroupParticipantsLatest(
    private val viewModel: ExpenseViewModel
) {
    /**
     * Forwards each participant list the repository flow emits and suspends until that flow ends;
     * a null id yields one empty list.
     */
    suspend fun collect(collector: FlowCollector<List<ExpenseParticipantEntity>>, id: Long?) {
        collector.emitAll(
            if (id != null) viewModel.repository.getParticipantsByGroup(id) else flowOf(emptyList())
        )
    }
}
