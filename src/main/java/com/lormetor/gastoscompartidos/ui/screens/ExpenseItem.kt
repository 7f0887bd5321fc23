package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lormetor.gastoscompartidos.R
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity
import com.lormetor.gastoscompartidos.ui.groupIcons

/** Icono de una categoría; una categoría desconocida usa el de "Otros". */
@Composable
fun CategoryIcon(category: String) {
    Icon(imageVector = groupIcons[category] ?: groupIcons.getValue("Otros"), contentDescription = category, tint = MaterialTheme.colorScheme.primary)
}

/** Tarjeta del total de una categoría: la fila que dibuja MainScreenItem. */
@Composable
fun LazyItemScope.CategorySummaryCard(category: String, amount: Double) {
    Card(shape = RoundedCornerShape(12.dp)) {
        Row(modifier = Modifier.padding(8.dp)) {
            with(MainScreenItem(listOf(category to amount))) { invoke(0) }
        }
    }
}

/** Fila de un gasto: categoría, descripción, pagador, importe, ticket y, para el admin, editar y borrar. */
@Composable
fun ExpenseItem(
    expense: ExpenseEntity,
    payer: FriendEntity?,
    amIAdmin: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onShowImage: (String) -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(12.dp)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CategoryIcon(expense.category)
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(expense.description, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.paid_by, payer?.name ?: "?"), style = MaterialTheme.typography.bodySmall)
                Text("€%.2f".format(expense.amount), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
            expense.imagePath?.let { path ->
                AsyncImage(
                    model = path,
                    contentDescription = stringResource(R.string.cd_ticket),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).clickable { onShowImage(path) }
                )
            }
            if (amIAdmin) {
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.cd_edit)) }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.cd_delete), tint = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
