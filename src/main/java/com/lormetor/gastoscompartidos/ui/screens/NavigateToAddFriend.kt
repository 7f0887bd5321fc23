/*
 * A callable object bound to one Balance; calling it sends that member's id as a string, never the
 * null sent by the add-member button.
 */
package com.lormetor.gastoscompartidos.ui.screens

import com.lormetor.gastoscompartidos.ui.Balance

/**
 * Wraps the member form callback so that it always opens this balance's member.
 */
internal class NavigateToAddFriend(
    private val onNavigateToAddFriend: (String?) -> Unit,
    private val balance: Balance
) : () -> Unit {
    override fun invoke() {
        onNavigateToAddFriend(balance.friend.id.toString())
    }
}
