/*
 * A flow collector that starts the repository's realtime sync for each non-null string it receives
 * and skips nulls.
 */
package com.lormetor.gastoscompartidos.ui

import kotlinx.coroutines.flow.FlowCollector

class PhoneSyncCollector(
    private val viewModel: ExpenseViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            viewModel.repository.startRealtimeSync(value)
        }
    }
}
