/*
 * Pairs a friend's entity with a numeric amount; as a data class, equality and copy cover both
 * fields.
 */
package com.lormetor.gastoscompartidos.ui

import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity

data class Balance(val friend: FriendEntity, val amount: Double)
