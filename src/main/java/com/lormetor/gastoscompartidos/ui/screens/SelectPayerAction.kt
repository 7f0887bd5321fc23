/*
 * Marks the given friend as the payer by writing its id into the shared long state that the caller
 * reads.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.runtime.MutableLongState
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity

class SelectPayerAction(
    private val friend: FriendEntity,
    private val selectedPayerId: MutableLongState,
) {
    operator fun invoke() {
        selectedPayerId.longValue = friend.id
    }
}
