/*
 * Draws one group card and builds the tap action that opens a group. The card never changes data
 * itself. Its edit button copies the group's name, icon and image path into form states owned by
 * the list screen and then sets groupToEdit. Its delete button only sets groupToDelete, and the
 * screen shows the matching dialog for either state. groupClickAction selects the group in the
 * view model before navigating, and passes the id on as a string.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lormetor.gastoscompartidos.R
import com.lormetor.gastoscompartidos.data.local.entity.GroupEntity
import com.lormetor.gastoscompartidos.ui.ExpenseViewModel
import com.lormetor.gastoscompartidos.ui.groupIcons

/** Selecciona el grupo y abre su pantalla. */
internal fun groupClickAction(
    viewModel: ExpenseViewModel,
    group: GroupEntity,
    onNavigateToGroup: (String) -> Unit
): () -> Unit = {
    viewModel.selectGroup(group.id)
    onNavigateToGroup(group.id.toString())
}

/** Contenido de la tarjeta de un grupo: portada o icono, nombre, y editar o borrar. */
@Composable
internal fun GroupListCardContent(
    group: GroupEntity,
    editGroupName: MutableState<String>,
    editGroupIcon: MutableState<String>,
    existingGroupImagePath: MutableState<String?>,
    groupToEdit: MutableState<GroupEntity?>,
    groupToDelete: MutableState<GroupEntity?>
) {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(48.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
            // A stored image path takes precedence; the icon is drawn only when imagePath is null.
            if (group.imagePath != null) {
                AsyncImage(model = group.imagePath, contentDescription = group.name, contentScale = ContentScale.Crop, modifier = Modifier.size(48.dp))
            } else {
                // An icon name missing from groupIcons falls back to the "Otros" entry, and
                // getValue throws if that entry is missing as well.
                Icon(groupIcons[group.iconName] ?: groupIcons.getValue("Otros"), contentDescription = group.iconName, tint = MaterialTheme.colorScheme.primary)
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        // Weight 1 gives the name all the remaining width, which keeps the two buttons at the
        // right edge.
        Text(group.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // This copies the group's current values into the shared form fields and then sets
        // groupToEdit, which the list screen watches in order to open the form already filled in.
        // An image picked earlier is not touched here.
        IconButton(onClick = {
            editGroupName.value = group.name
            editGroupIcon.value = group.iconName
            existingGroupImagePath.value = group.imagePath
            groupToEdit.value = group
        }) { Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.cd_edit)) }
        IconButton(onClick = { groupToDelete.value = group }) {
            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.cd_delete), tint = MaterialTheme.colorScheme.error)
        }
    }
}
