package com.lormetor.gastoscompartidos.data.repository

import android.net.Uri
import com.google.firebase.database.DatabaseReference
import com.google.firebase.storage.StorageReference
import com.lormetor.gastoscompartidos.data.local.dao.ExpenseDao
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseParticipantEntity
import java.io.File
import kotlinx.coroutines.tasks.await

class ExpenseRepository(
    private val expenseDao: ExpenseDao,
    private val storage: StorageReference,
    private val groupsRef: DatabaseReference
) {

    /** Actualiza los datos de un gasto existente en DB local y en Firebase. */
    suspend fun updateExpense(
        id: Long,
        groupId: Long,
        description: String,
        amount: Double,
        payerId: Long,
        participantIds: List<Long>,
        localImagePath: String?,
        category: String
    ) {
        val existing = expenseDao.getExpenseById(id) ?: return
        // Without a remote id the method returns before touching anything, so the local row stays
        // unchanged too.
        val rid = existing.remoteId ?: return

        var remoteUrl = existing.remoteImageUrl

        // Si cambió la imagen, subirla a Firebase
        val group = expenseDao.getGroupById(groupId) ?: return
        // A group without a remote id also aborts the whole update, local included.
        val grid = group.remoteId ?: return
        if (localImagePath != null && localImagePath != existing.imagePath) {
            val file = File(localImagePath)
            if (file.exists()) {
                try {
                    // Keyed by group and expense remote ids, so a new image overwrites the
                    // previous one.
                    val storageRef = storage.child("groups/$grid/${rid}.jpg")
                    storageRef.putFile(Uri.fromFile(file)).await()
                    // If the upload fails, the old remote URL is kept while imagePath still takes
                    // the new path.
                    remoteUrl = storageRef.downloadUrl.await().toString()
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        // Actualizar entidad local
        val updated = existing.copy(
            description = description,
            amount = amount,
            payerId = payerId,
            category = category,
            imagePath = localImagePath,
            remoteImageUrl = remoteUrl
        )
        // Recrear participantes
        val share = amount / participantIds.size
        // Even split, e.g. 90.0 among 3 participants gives 30.0 each.
        val newParticipants = participantIds.map { friendId ->
            ExpenseParticipantEntity(expenseId = id, friendId = friendId, share = share)
        }
        expenseDao.updateExpenseWithParticipants(updated, newParticipants)

        // Sincronizar cambios a Firebase
        val friends = expenseDao.getFriendsByGroupOnce(groupId)
        val payer = friends.find { it.id == payerId }
        // Participants without a phone number are dropped from participantPhones.
        val participantFriends = friends.filter { it.id in participantIds }
        val payload = mapOf(
            "description" to description,
            "amount" to amount,
            "payerPhone" to payer?.phoneNumber,
            "participantPhones" to participantFriends.mapNotNull { it.phoneNumber },
            "timestamp" to updated.timestamp,
            "imageUrl" to remoteUrl,
            "category" to category
        )
        // setValue replaces the whole node. The local update is already committed if this throws.
        groupsRef.child(grid).child("expenses").child(rid).setValue(payload).await()
    }

}
