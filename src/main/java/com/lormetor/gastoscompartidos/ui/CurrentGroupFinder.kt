/*
 * Picks the group whose id matches the given one; a null id or no match returns null.
 */
package com.lormetor.gastoscompartidos.ui

import com.lormetor.gastoscompartidos.data.local.entity.GroupEntity

class CurrentGroupFinder {
    fun find(groups: List<GroupEntity>, id: Long?) =
        groups.firstOrNull { id != null && it.id == id }
}
