/*
 * Lists the payments suggested by the view model and confirms one before recording it. Tapping a
 * row hands its Transaction to SettleTransactionRequest along with the transactionToSettle state.
 * A non-null value shows ConfirmDialog with both names and the amount. Confirming calls settleDebt
 * with payer, payee and amount, and the dialog then clears the pending value.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormetor.gastoscompartidos.R
import com.lormetor.gastoscompartidos.ui.ExpenseViewModel
import com.lormetor.gastoscompartidos.ui.Transaction

/** Pagos sugeridos para saldar las deudas; confirmar uno lo guarda como pago. */
@Composable
fun SettleDebtsScreen(viewModel: ExpenseViewModel, onBack: () -> Unit) {
    val transactions by viewModel.suggestedTransactions.collectAsState()
    val transactionToSettle = remember { mutableStateOf<Transaction?>(null) }
    Scaffold(
        topBar = { BackTopBar(stringResource(R.string.settle_debts_title), onBack) }
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding)) {
            items(transactions.size) { index ->
                val transaction = transactions[index]
                // Remembered per transaction, so a row gets a new click object only when its
                // transaction changes.
                val onClick = remember(transaction) { SettleTransactionRequest(transaction, transactionToSettle) }
                Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp)) {
                    Text("${transaction.from.name} ${stringResource(R.string.pays_to)} ${transaction.to.name}", modifier = Modifier.weight(1f))
                    // The amount is shown with two decimals after a euro sign, so 12.5 appears as
                    // €12.50. format uses the default locale, so the decimal separator may be a
                    // comma.
                    Text("€%.2f".format(transaction.amount), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
    // The amount is formatted the same way and passed as the third argument into the dialog text,
    // after the payer and payee names.
    transactionToSettle.value?.let { t ->
        ConfirmDialog(
            R.string.settle_debt_dialog_title,
            stringResource(R.string.settle_debt_dialog_desc, t.from.name, t.to.name, "€%.2f".format(t.amount)),
            R.string.btn_confirm_payment,
            { transactionToSettle.value = null }
        ) { viewModel.settleDebt(t.from, t.to, t.amount) }
    }
}
