/*
 * Toggles one friend in the shared list of selected ids, using the selection flag captured at
 * construction rather than checking the list when invoked.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity

internal class ToggleParticipantAction(
    private val isSelected: Boolean,
    private val selectedParticipants: SnapshotStateList<Long>,
    private val friend: FriendEntity,
) {
    operator fun invoke() {
        if (isSelected) selectedParticipants.remove(friend.id)
        else selectedParticipants.add(friend.id)
    }
}
