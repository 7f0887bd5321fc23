/*
 * Relays the friends of one group from the view model's repository to a collector.
 */
package com.lormetor.gastoscompartidos.ui

import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class GroupFriendsLatest(
    private val viewModel: ExpenseViewModel
) {
    /**
     * Every friend list the repository emits reaches the collector in order; a null id sends one
     * empty list and returns.
     */
    suspend fun collect(collector: FlowCollector<List<FriendEntity>>, id: Long?) {
        collector.emitAll(
            if (id != null) viewModel.repository.getFriendsByGroup(id) else flowOf(emptyList())
        )
    }
}
