/*
 * Applies one friend's checkbox change to the shared list of selected ids: checked appends the id,
 * and unchecked removes the first occurrence of it.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity

internal class ParticipantCheckedChange(
    private val selectedParticipants: SnapshotStateList<Long>,
    private val friend: FriendEntity,
) {
    operator fun invoke(checked: Boolean) {
        if (checked) {
            selectedParticipants.add(friend.id)
        } else {
            selectedParticipants.remove(friend.id)
        }
    }
}
