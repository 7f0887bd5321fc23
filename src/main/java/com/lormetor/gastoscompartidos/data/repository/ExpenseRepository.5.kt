package com.lormetor.gastoscompartidos.data.repository

import com.google.firebase.database.DatabaseReference
import com.lormetor.gastoscompartidos.data.local.dao.ExpenseDao
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseParticipantEntity
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await

class ExpenseRepository(
    private val expenseDao: ExpenseDao,
    private val groupsRef: DatabaseReference
) {

    suspend fun updateFriend(
        id: Long,
        groupId: Long,
        name: String,
        phoneNumber: String? = null,
        isAdmin: Boolean = false
    ) {
        // An unknown id returns without writing anything, locally or remotely.
        val currentFriend = expenseDao.getFriendById(id) ?: return
        val updatedFriend = currentFriend.copy(
            name = name,
            phoneNumber = phoneNumber,
            isAdmin = isAdmin
        )
        expenseDao.updateFriend(updatedFriend)

        // The local row is already saved at this point. If the group or friend has no remote id,
        // the change stays local-only.
        val groupRemoteId = expenseDao.getGroupById(groupId)?.remoteId ?: return
        val friendRemoteId = currentFriend.remoteId ?: return

        // setValue replaces the whole member node, so any remote member field not listed in this
        // map is dropped.
        groupsRef
            .child(groupRemoteId)
            .child("members")
            .child(friendRemoteId)
            .setValue(
                mapOf(
                    "name" to name,
                    "phoneNumber" to phoneNumber,
                    "isAdmin" to isAdmin
                )
            )
            .await()
    }

    suspend fun deleteFriend(id: Long) {
        val friend = expenseDao.getFriendById(id) ?: return
        val group = expenseDao.getGroupById(friend.groupId)
        // Remote removal is awaited before the local delete, so if it throws, the local row is
        // kept.
        if (group?.remoteId != null && friend.remoteId != null) {
            groupsRef.child(group.remoteId)
                .child("members")
                .child(friend.remoteId)
                .removeValue()
                .await()
        }
        expenseDao.deleteFriend(id)
    }

    fun getExpensesByGroup(groupId: Long): Flow<List<ExpenseEntity>> =
        expenseDao.getExpensesByGroup(groupId)

    fun getArchivedExpensesByGroup(groupId: Long): Flow<List<ExpenseEntity>> =
        expenseDao.getArchivedExpensesByGroup(groupId)

    fun getFriendsByGroup(groupId: Long): Flow<List<FriendEntity>> =
        expenseDao.getFriendsByGroup(groupId)

    fun getParticipantsByGroup(groupId: Long): Flow<List<ExpenseParticipantEntity>> =
        expenseDao.getParticipantsByGroup(groupId)

}
