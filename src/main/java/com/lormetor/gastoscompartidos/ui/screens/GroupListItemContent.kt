/*
 * Draws one group row of a lazy list as a clickable rounded card. The class holds the list, the
 * view model and the shared edit and delete state. On each call, invoke looks up the item by index
 * and gets a click action from groupClickAction, built from the view model and the navigation
 * callback. It then passes the group and the state holders to GroupListCardContent for the card
 * body.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lormetor.gastoscompartidos.data.local.entity.GroupEntity
import com.lormetor.gastoscompartidos.ui.ExpenseViewModel

internal class GroupListItemContent(
    private val items: List<Any>,
    private val viewModel: ExpenseViewModel,
    private val onNavigateToGroup: (String) -> Unit,
    private val editGroupName: MutableState<String>,
    private val editGroupIcon: MutableState<String>,
    private val existingGroupImagePath: MutableState<String?>,
    private val groupToEdit: MutableState<GroupEntity?>,
    private val groupToDelete: MutableState<GroupEntity?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast is unchecked, so every index passed here must point at a GroupEntity in items;
        // any other element throws ClassCastException.
        val group = items[index] as GroupEntity
        // Keying on the view model, the group and the callback rebuilds the action whenever one of
        // them changes, so a tap never acts on a stale group.
        val onClick = remember(viewModel, group, onNavigateToGroup) {
            groupClickAction(
                viewModel = viewModel,
                group = group,
                onNavigateToGroup = onNavigateToGroup
            )
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            GroupListCardContent(
                group = group,
                editGroupName = editGroupName,
                editGroupIcon = editGroupIcon,
                existingGroupImagePath = existingGroupImagePath,
                groupToEdit = groupToEdit,
                groupToDelete = groupToDelete
            )
        }
    }
}
