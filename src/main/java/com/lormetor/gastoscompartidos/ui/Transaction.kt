/*
 * Pairs two friends with an amount going from the first to the second.
 */
package com.lormetor.gastoscompartidos.ui

import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity

data class Transaction(val from: FriendEntity, val to: FriendEntity, val amount: Double)
