/*
 * Shows one group as a single scrolling list: a summary, the date-filtered expenses, the balances
 * with a button to add members, and the archived expenses when there are any. All data comes from
 * view-model StateFlows. Only UI state is local: which expense or member awaits deletion, which
 * ticket image is open, and whether the filter menu or archive dialog is shown. Admin rights come
 * from matching the user's phone against the members, and they gate archiving and the admin
 * variants of the rows. BackTopBar and ConfirmDialog are shared with other screens, and
 * TicketViewer zooms ticket images.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.lormetor.gastoscompartidos.R
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.ui.Balance
import com.lormetor.gastoscompartidos.ui.DateFilter
import com.lormetor.gastoscompartidos.ui.ExpenseViewModel

/** Pantalla de un grupo: resumen, gastos, balances y miembros, y los gastos archivados. */
@Composable
fun GroupScreen(
    viewModel: ExpenseViewModel,
    onBack: () -> Unit,
    onNavigateToAddExpense: (Long?) -> Unit,
    onNavigateToAddFriend: (String?) -> Unit,
    onNavigateToSettle: () -> Unit
) {
    val group by viewModel.currentGroup.collectAsState()
    // Several flows are kept as State holders rather than delegated values, because they are
    // handed to helper content that is created outside this read.
    val expensesState = viewModel.filteredExpenses.collectAsState()
    val dateFilterState = viewModel.dateFilter.collectAsState()
    val byCategoryState = viewModel.expensesByCategory.collectAsState()
    val friendsState = viewModel.allFriends.collectAsState()
    val balances by viewModel.balances.collectAsState()
    val archived by viewModel.archivedExpenses.collectAsState()
    val phone by viewModel.userPhone.collectAsState()
    // rememberUpdatedState keeps a single State whose value follows the latest phone. A null phone
    // is compared as an empty string.
    val userPhone = rememberUpdatedState(phone ?: "")
    // The user counts as admin only if some member has exactly that phone number and isAdmin set.
    // This is recomputed on every recomposition.
    val amIAdmin = friendsState.value.any { it.phoneNumber == userPhone.value && it.isAdmin }
    val expenses = expensesState.value
    val expenseToDelete = remember { mutableStateOf<ExpenseEntity?>(null) }
    val friendToDelete = remember { mutableStateOf<Balance?>(null) }
    val fullImageToShow = remember { mutableStateOf<String?>(null) }
    var showFilterMenu by remember { mutableStateOf(false) }
    var showArchiveDialog by remember { mutableStateOf(false) }
    // This is remembered once, with no keys. That works only because it receives State holders
    // rather than snapshots of their values, so the single instance is never tied to old lists.
    val summary = remember { ExpenseSummaryContent(byCategoryState, dateFilterState, expensesState) }

    Scaffold(
        topBar = {
            BackTopBar(group?.name ?: "", onBack) {
                Box {
                    IconButton(onClick = { showFilterMenu = true }) { Icon(Icons.Default.FilterList, contentDescription = stringResource(R.string.cd_filter)) }
                    DropdownMenu(expanded = showFilterMenu, onDismissRequest = { showFilterMenu = false }) {
                        // Labels are matched to DateFilter entries by position. This list must
                        // follow the enum's order and have at least as many items, or labels[i]
                        // throws.
                        val labels = listOf(R.string.filter_all, R.string.filter_today, R.string.filter_this_week, R.string.filter_this_month)
                        DateFilter.entries.forEachIndexed { i, filter ->
                            DropdownMenuItem(text = { Text(stringResource(labels[i])) }, onClick = {
                                viewModel.setDateFilter(filter)
                                showFilterMenu = false
                            })
                        }
                    }
                }
                IconButton(onClick = onNavigateToSettle) { Icon(Icons.Default.Handshake, contentDescription = stringResource(R.string.cd_settle)) }
                // The archive action is offered to admins only.
                if (amIAdmin) {
                    IconButton(onClick = { showArchiveDialog = true }) { Icon(Icons.Default.Archive, contentDescription = stringResource(R.string.archive_expenses)) }
                }
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { onNavigateToAddExpense(null) }) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.cd_add_expense))
            }
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding), contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 88.dp)) {
            // The summary is always the first item, even when there are no expenses.
            item { summary() }
            item { SectionTitle(stringResource(R.string.recent_expenses)) }
            // Rebuilt on each content pass with the current expenses and admin flag, then called
            // per index with the item scope.
            val expenseRow = ExpenseItemsContent(expenses, amIAdmin, onNavigateToAddExpense, friendsState, expenseToDelete, fullImageToShow)
            // Keys are prefixed "e" for expenses, "b" for balances and "a" for archived expenses.
            // An id shared by an expense, a member and an archived expense therefore never
            // collides within this LazyColumn, which rejects duplicate keys.
            items(expenses.size, key = ItemKeyAt({ "e" + (it as ExpenseEntity).id }, expenses)::invoke, contentType = ItemContentTypeAt(NullContentType, expenses)) { expenseRow(this, it) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionTitle(stringResource(R.string.balances), Modifier.weight(1f))
                    // Passes null, so the member form opens with no member id.
                    TextButton(onClick = { onNavigateToAddFriend(null) }) {
                        Icon(Icons.Default.PersonAdd, contentDescription = stringResource(R.string.cd_add_friend))
                        Text(stringResource(R.string.add_friend), modifier = Modifier.padding(start = 4.dp))
                    }
                }
            }
            val balanceRow = BalanceItemsContent(balances, amIAdmin, onNavigateToAddFriend, userPhone, friendToDelete)
            // Balance rows are keyed by the member's id behind the "b" prefix.
            items(balances.size, key = BalanceItemKeyAt({ "b" + (it as Balance).friend.id }, balances)::invoke, contentType = BalanceItemContentTypeAt(NullContentType, balances)) { balanceRow(this, it) }
            // The archived section, title included, is left out entirely when nothing is archived.
            if (archived.isNotEmpty()) {
                item { SectionTitle("Gastos archivados") }
                // Archived rows reuse the expense row with admin off, a no-op edit callback and
                // readOnly set. They share expenseToDelete and fullImageToShow with the live rows.
                val archivedRow = ExpenseItemsContent(archived, false, {}, friendsState, expenseToDelete, fullImageToShow, readOnly = true)
                items(archived.size, key = ArchivedItemKeyAt({ "a" + (it as ExpenseEntity).id }, archived)::invoke, contentType = ArchivedItemContentTypeAt(NullContentType, archived)) { archivedRow(this, it) }
            }
        }
    }

    // Each pending state drives its own ConfirmDialog. The dismiss lambda clears that state, and
    // ConfirmDialog also calls it after the action, so confirming closes the dialog too.
    expenseToDelete.value?.let { expense ->
        ConfirmDialog(R.string.delete_expense_title, stringResource(R.string.delete_expense_desc), R.string.btn_delete, { expenseToDelete.value = null }) {
            viewModel.deleteExpense(expense.id)
        }
    }
    friendToDelete.value?.let { balance ->
        ConfirmDialog(R.string.delete_friend_title, stringResource(R.string.delete_friend_desc), R.string.btn_delete, { friendToDelete.value = null }) {
            // The member is deleted by the id held inside the Balance.
            viewModel.deleteFriend(balance.friend.id)
        }
    }
    if (showArchiveDialog) {
        ConfirmDialog(R.string.archive_dialog_title, stringResource(R.string.archive_dialog_desc), R.string.archive_expenses, { showArchiveDialog = false }) {
            viewModel.archiveExpenses()
        }
    }
    // A non-null path opens the full-screen viewer, and closing it clears the path.
    fullImageToShow.value?.let { path -> TicketViewer(path) { fullImageToShow.value = null } }
}

/** Barra superior con el título y la flecha para volver. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BackTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // actions defaults to an empty row, so callers without actions get only the title and the back
    // arrow.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back)) }
        },
        actions = actions
    )
}

@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // Padding is chained after the caller's modifier, so a weight passed in by a Row still
    // applies.
    Text(text, modifier = modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
}

/** Pregunta antes de una acción; confirmar la ejecuta y cierra el diálogo. */
@Composable
internal fun ConfirmDialog(title: Int, text: String, confirm: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // onConfirm runs first and onDismiss second. Title and button label are string resource ids,
    // but the body is already-resolved text so that callers can format arguments into it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = {
                onConfirm()
                onDismiss()
            }) { Text(stringResource(confirm)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_cancel)) } }
    )
}

/** Ticket a pantalla completa, con zoom y desplazamiento. */
@Composable
private fun TicketViewer(path: String, onDismiss: () -> Unit) {
    // Zoom and offset start at identity on each opening, because the viewer leaves composition
    // when its path is cleared.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Turning off the platform default width lets the black viewer cover the whole screen instead
    // of the usual narrow dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back), tint = Color.White) }
                Text(stringResource(R.string.view_ticket), color = Color.White, modifier = Modifier.weight(1f))
                // Reset puts scale back to 1 and offset back to zero, which the graphics layer
                // below picks up on its next draw.
                TextButton(onClick = {
                    scale.floatValue = 1f
                    offset.value = Offset.Zero
                }) { Text(stringResource(R.string.btn_reset_zoom), color = Color.White) }
            }
            // pointerInput(Unit) installs the gesture handler once for the life of this image, and
            // it receives the same State holders that the graphics layer reads.
            AsyncImage(
                model = path,
                contentDescription = stringResource(R.string.view_ticket),
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectZoomAndPan(scale, offset) }
                    .graphicsLayer {
                        // Scale and translation are applied by the graphics layer at draw time, so
                        // gestures only change these states and the image is not laid out again.
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offset.value.x
                        translationY = offset.value.y
                    }
            )
        }
    }
}
