/*
 * Renders the balance row at a lazy list index. The item is cast to Balance, so any other type
 * throws. It is flagged as the user's own row when its friend's phone equals userPhone. It is then
 * passed to BalanceItem with callbacks that are remembered, so recomposition reuses them until the
 * balance or the navigation function changes.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lormetor.gastoscompartidos.ui.Balance

class BalanceItemsContent(
    private val items: List<Any>,
    private val amIAdmin: Boolean,
    private val onNavigateToAddFriend: (String?) -> Unit,
    private val userPhone: State<String>,
    private val friendToDelete: MutableState<Balance?>
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, index: Int) {
        val balance = items[index] as Balance
        // Reading userPhone during composition means a change of phone recomposes this row.
        val isMe = balance.friend.phoneNumber == userPhone.value
        val onAddFriend = remember(onNavigateToAddFriend, balance) {
            NavigateToAddFriend(onNavigateToAddFriend, balance)
        }
        val onDelete = remember(balance) {
            FriendDeleteRequest(balance, friendToDelete)
        }
        BalanceItem(
            balance,
            isMe,
            amIAdmin,
            onAddFriend,
            onDelete
        )
    }
}
