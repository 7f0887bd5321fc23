/*
 * Invoking this writes the friend's id into the caller-owned payer state, the same as
 * SelectPayerAction does.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.runtime.MutableLongState
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity

class SelectPayerNestedAction(
    private val friend: FriendEntity,
    private val selectedPayerId: MutableLongState,
) {
    operator fun invoke() {
        selectedPayerId.longValue = friend.id
    }
}
