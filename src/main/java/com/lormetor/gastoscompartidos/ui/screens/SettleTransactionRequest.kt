/*
 * A callback that stores its fixed transaction into the shared transactionToSettle state each time
 * it runs, replacing any earlier value.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.runtime.MutableState
import com.lormetor.gastoscompartidos.ui.Transaction

internal class SettleTransactionRequest(
    private val transaction: Transaction,
    private val transactionToSettle: MutableState<Transaction?>
) : () -> Unit {
    override fun invoke() {
        transactionToSettle.value = transaction
    }
}
