package com.lormetor.gastoscompartidos.data.repository

import com.google.firebase.database.DatabaseReference
import com.google.firebase.storage.StorageReference
import com.lormetor.gastoscompartidos.data.local.dao.ExpenseDao
import kotlinx.coroutines.tasks.await

// Suspend functions that archive all expenses of a group and delete a single expense,
// both locally and remotely.
class ExpenseRepository(
    private val expenseDao: ExpenseDao,
    private val groupsRef: DatabaseReference,
    private val storage: StorageReference
) {

    // Archiva todos los gastos de un grupo
    suspend fun archiveExpensesInGroup(groupId: Long) {
        val group = expenseDao.getGroupById(groupId)
        // Without a remote id, nothing is archived locally either.
        val gid = group?.remoteId ?: return
        expenseDao.archiveExpensesInGroup(groupId)
        // Archivar también los gastos remotos
        val snap = groupsRef.child(gid).child("expenses").get().await()
        for (child in snap.children) {
            // These writes are not awaited, so the function can return before they finish.
            child.ref.child("isArchived").setValue(true)
        }
    }

    // ─── ELIMINACIÓN CON SINCRONIZACIÓN FIREBASE ──────────────────────────────

    suspend fun deleteExpense(id: Long) {
        val expense = expenseDao.getExpenseById(id) ?: return
        val group = expenseDao.getGroupById(expense.groupId)
        val gid = group?.remoteId
        val remoteId = expense.remoteId
        if (gid != null && remoteId != null) {
            // Remote removal is awaited before the local delete, so if it throws, the local row is
            // kept.
            groupsRef.child(gid).child("expenses").child(remoteId).removeValue().await()
            // Image delete failures are ignored, so an expense without a stored image is still
            // deleted locally.
            try { storage.child("groups/$gid/$remoteId.jpg").delete().await() } catch (e: Exception) {}
        }
        expenseDao.deleteExpense(id) // Borrado local
    }
}
