/*
 * Shows the user's groups and runs every group dialog from state held in this screen. The form
 * fields are MutableState objects handed to the card content, so a card's edit button fills them
 * and sets groupToEdit, and a LaunchedEffect then opens the shared create-or-edit dialog.
 * Confirming that dialog copies a newly picked image through the view model, then calls
 * updateGroup or addGroup depending on groupToEdit. close() then clears the edit target and the
 * picked image. Deletion uses groupToDelete and its own confirmation dialog, while sync and help
 * are top-bar actions.
 */
package com.lormetor.gastoscompartidos.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lormetor.gastoscompartidos.R
import com.lormetor.gastoscompartidos.data.local.entity.GroupEntity
import com.lormetor.gastoscompartidos.ui.ExpenseViewModel
import com.lormetor.gastoscompartidos.ui.groupIcons

/** Lista de grupos: crear, editar, borrar, abrir, sincronizar y ayuda. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupListScreen(viewModel: ExpenseViewModel, onNavigateToGroup: (String) -> Unit) {
    val context = LocalContext.current
    // The screen recomposes on every allGroups emission, and an empty list swaps the body for the
    // empty-state message.
    val groups by viewModel.allGroups.collectAsState()
    val editGroupName = remember { mutableStateOf("") }
    // "Otros" is the default icon name, the same name the cards fall back to for unknown icons.
    val editGroupIcon = remember { mutableStateOf("Otros") }
    // existingGroupImagePath holds the stored path of the group being edited, and groupImageUri
    // holds a newly picked image that has not been copied yet. When both are set, the form
    // previews and saves the new one.
    val existingGroupImagePath = remember { mutableStateOf<String?>(null) }
    val groupImageUri = remember { mutableStateOf<Uri?>(null) }
    val groupToEdit = remember { mutableStateOf<GroupEntity?>(null) }
    val groupToDelete = remember { mutableStateOf<GroupEntity?>(null) }
    var showGroupForm by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    // A cancelled picker returns null, which leaves any earlier choice in place.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) groupImageUri.value = uri
    }
    // Editar desde una tarjeta abre el mismo formulario, ya relleno
    LaunchedEffect(groupToEdit.value) { if (groupToEdit.value != null) showGroupForm = true }

    // The floating button resets all form fields and sets groupToEdit to null before opening, so
    // the dialog starts in create mode with nothing left over from an earlier edit.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.my_groups)) },
                actions = {
                    IconButton(onClick = { showHelp = true }) { Icon(Icons.AutoMirrored.Filled.Help, contentDescription = stringResource(R.string.help_title)) }
                    IconButton(onClick = viewModel::syncGroups) { Icon(Icons.Default.Sync, contentDescription = stringResource(R.string.cd_sync)) }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = {
                groupToEdit.value = null
                editGroupName.value = ""
                editGroupIcon.value = "Otros"
                existingGroupImagePath.value = null
                groupImageUri.value = null
                showGroupForm = true
            }) { Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add_group_title)) }
        }
    ) { padding ->
        if (groups.isEmpty()) {
            // Shown only while allGroups is empty; it replaces the list entirely.
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.no_groups_title), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.no_groups_desc))
            }
        } else {
            LazyColumn(
                modifier = Modifier.padding(padding),
                // Margen inferior para que el botón flotante no tape la última tarjeta
                contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 88.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The item content is built from the current groups and the shared states, then
                // called for each index with the item scope.
                val content = GroupListItemContent(groups, viewModel, onNavigateToGroup, editGroupName, editGroupIcon, existingGroupImagePath, groupToEdit, groupToDelete)
                // Items are keyed by group id, so a card keeps its identity when groups are
                // inserted or reordered. The key lambda casts each entry to GroupEntity.
                items(groups.size, key = ItemKeyAt({ (it as GroupEntity).id }, groups)::invoke, contentType = GroupListItemContentType({ "group" }, groups)) { content(this, it) }
            }
        }
    }

    if (showGroupForm) {
        // isEditing is read once per composition and picks the title, the clear button and the
        // confirm label. The confirm handler reads groupToEdit again at click time.
        val isEditing = groupToEdit.value != null
        // close is shared by dismiss, cancel and confirm. It leaves the name, icon and existing
        // path as they are, because the next opening resets them, either from the floating button
        // or from a card's edit button.
        val close = {
            showGroupForm = false
            groupToEdit.value = null
            // La imagen elegida no pasa al siguiente grupo que se edite
            groupImageUri.value = null
        }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(stringResource(if (isEditing) R.string.edit_group_title else R.string.add_group_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = editGroupName.value,
                        onValueChange = { editGroupName.value = it },
                        label = { Text(stringResource(R.string.add_group_label)) },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(stringResource(R.string.select_icon), style = MaterialTheme.typography.labelLarge)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // toList turns the icon map into name and icon pairs. The chip whose name
                        // equals editGroupIcon is shown as selected, and tapping a chip only
                        // changes that name.
                        items(groupIcons.toList()) { (name, icon) ->
                            FilterChip(
                                selected = editGroupIcon.value == name,
                                onClick = { editGroupIcon.value = name },
                                label = { Icon(icon, contentDescription = name) }
                            )
                        }
                    }
                    // A newly picked image wins over the stored path, both for this preview and
                    // for the value saved on confirm.
                    val image = groupImageUri.value ?: existingGroupImagePath.value
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(onClick = { pickImage.launch("image/*") }) { Text(stringResource(R.string.select_image)) }
                        if (image != null) {
                            AsyncImage(model = image, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.padding(start = 8.dp).size(40.dp).clip(RoundedCornerShape(8.dp)))
                            GroupListPhotoActions(groupImageUri, existingGroupImagePath)
                        }
                    }
                    if (isEditing) GroupListClearEditButton(groupToEdit, groupImageUri, existingGroupImagePath)
                }
            },
            confirmButton = {
                // Un nombre en blanco no crea ni renombra nada
                TextButton(enabled = editGroupName.value.isNotBlank(), onClick = {
                    val path = groupImageUri.value?.let { viewModel.saveImageLocally(context, it) } ?: existingGroupImagePath.value
                    val editing = groupToEdit.value
                    if (editing != null) {
                        // The group keeps its id. The name is trimmed, and path is either the
                        // local copy of a newly picked image or the previous path, which may be
                        // null.
                        viewModel.updateGroup(editing.id, editGroupName.value.trim(), editGroupIcon.value, path)
                    } else {
                        // With no edit target, a new group is added from the same trimmed name,
                        // icon and path.
                        viewModel.addGroup(editGroupName.value.trim(), editGroupIcon.value, path)
                    }
                    close()
                }) { Text(stringResource(if (isEditing) R.string.btn_save else R.string.btn_create)) }
            },
            dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.btn_cancel)) } }
        )
    }

    // A non-null groupToDelete shows the confirmation. Both buttons and dismissal set it back to
    // null, and only confirming calls deleteGroup with the captured group's id.
    groupToDelete.value?.let { group ->
        AlertDialog(
            onDismissRequest = { groupToDelete.value = null },
            title = { Text(stringResource(R.string.delete_group_title)) },
            text = { Text(stringResource(R.string.delete_group_desc)) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteGroup(group.id)
                    groupToDelete.value = null
                }) { Text(stringResource(R.string.btn_delete), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { groupToDelete.value = null }) { Text(stringResource(R.string.btn_cancel)) } }
        )
    }

    if (showHelp) {
        // The help text is six string resources shown in this order, one Text each.
        val steps = listOf(R.string.help_step_1, R.string.help_step_2, R.string.help_step_3, R.string.help_step_4, R.string.help_step_5, R.string.help_step_6)
        // Dismissing and the confirm button both just hide the dialog; nothing else changes.
        AlertDialog(
            onDismissRequest = { showHelp = false },
            title = { Text(stringResource(R.string.help_title)) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { steps.forEach { Text(stringResource(it)) } } },
            confirmButton = { TextButton(onClick = { showHelp = false }) { Text(stringResource(R.string.btn_understand)) } }
        )
    }
}
