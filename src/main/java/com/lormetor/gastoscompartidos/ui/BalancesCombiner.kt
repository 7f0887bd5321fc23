/*
 * Turns friends, expenses and participant shares into one Balance per friend, in the same order as
 * the friends list.
 */
package com.lormetor.gastoscompartidos.ui

import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseParticipantEntity
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity

class BalancesCombiner {
    fun combine(
        friends: List<FriendEntity>,
        expenses: List<ExpenseEntity>,
        participants: List<ExpenseParticipantEntity>
    ) = friends.map { friend ->
        val paidByMe = expenses
            .filter { !it.isArchived && it.payerId == friend.id }
            .sumOf { it.amount }

        val owedByMe = participants
            .filter { it.friendId == friend.id }
            .sumOf { it.amountOwed }

        // The balance is paid minus owed: a friend who paid 50 and owes shares of 20 gets 30, and
        // a negative result means they owe more than they paid.
        Balance(friend, paidByMe - owedByMe)
    }
}
