package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormetor.gastoscompartidos.R
import com.lormetor.gastoscompartidos.ui.Balance

/** Fila del balance de un miembro: positivo, el grupo le debe; negativo, debe él. */
@Composable
fun BalanceItem(
    balance: Balance,
    isMe: Boolean,
    amIAdmin: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            val name = if (isMe) "${balance.friend.name} (${stringResource(R.string.me_you)})" else balance.friend.name
            Text(name, fontWeight = FontWeight.Bold)
            if (balance.friend.isAdmin) {
                Text(stringResource(R.string.role_admin), style = MaterialTheme.typography.labelSmall)
            }
        }
        val amount = "€%.2f".format(kotlin.math.abs(balance.amount))
        when {
            balance.amount > 0.01 -> Text(stringResource(R.string.owes_you, amount), color = Color(0xFF2E7D32))
            balance.amount < -0.01 -> Text(stringResource(R.string.you_owe, amount), color = MaterialTheme.colorScheme.error)
            else -> Text("€0.00")
        }
        if (amIAdmin) {
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.cd_edit)) }
            if (!isMe) {
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.cd_delete), tint = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
