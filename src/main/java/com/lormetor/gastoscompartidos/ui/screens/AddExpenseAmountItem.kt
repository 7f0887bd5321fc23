/*
 * Renders the amount input of the add-expense list as an outlined text field. It reads and writes
 * a MutableState<String> owned by the caller, so the caller holds the value and this composable
 * keeps no state of its own.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.lormetor.gastoscompartidos.R

import java.util.Currency
import java.util.Locale

@Composable
fun LazyItemScope.AddExpenseAmountItem(amount: MutableState<String>) {
    // Each edit replaces amount.value with the raw text and does not parse it. The Decimal
    // keyboard type only asks for a numeric keypad, so whoever reads the state must do any
    // conversion to a number. The prefix symbol comes from the default locale on each composition,
    // for example "€" for a Spanish locale.
    OutlinedTextField(
        value = amount.value,
        onValueChange = { amount.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = stringResource(id = R.string.amount)) },
        leadingIcon = { Icon(imageVector = Icons.Filled.AttachMoney, contentDescription = null) },
        prefix = { Text(text = Currency.getInstance(Locale.getDefault()).symbol) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        shape = RoundedCornerShape(12.dp)
    )
}
