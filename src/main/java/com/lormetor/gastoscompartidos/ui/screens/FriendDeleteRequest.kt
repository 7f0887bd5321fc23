/*
 * A callable object bound to one Balance; calling it writes that balance into the shared
 * MutableState, replacing any member already waiting there.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.runtime.MutableState
import com.lormetor.gastoscompartidos.ui.Balance

/**
 * Invoking this only marks the member for deletion; readers of friendToDelete ask first.
 */
internal class FriendDeleteRequest(
    private val balance: Balance,
    private val friendToDelete: MutableState<Balance?>
) : () -> Unit {
    override fun invoke() {
        friendToDelete.value = balance
    }
}
