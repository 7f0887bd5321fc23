package com.lormetor.gastoscompartidos.data.repository

import com.google.firebase.database.DataSnapshot
import com.lormetor.gastoscompartidos.data.local.dao.ExpenseDao
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseParticipantEntity
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity
import com.lormetor.gastoscompartidos.data.local.entity.GroupEntity
import com.lormetor.gastoscompartidos.utils.NotificationHelper
import java.io.File

class ExpenseRepository(
    private val expenseDao: ExpenseDao,
    private val notificationHelper: NotificationHelper
) {

    private suspend fun syncFromSnapshot(snapshot: DataSnapshot, myPhone: String) {
        // Any exception stops the remaining groups, while writes already made stay in place.
        try {
            snapshot.children.forEach { groupSnapshot ->
                val id = groupSnapshot.key ?: return@forEach
                val membersSnap = groupSnapshot.child("members")
                // Groups that do not list my phone among their members are ignored and left
                // untouched locally.
                val isMember = membersSnap.children.any { it.child("phoneNumber").value == myPhone }
                if (!isMember) return@forEach

                val remoteName = groupSnapshot.child("name").value as? String ?: "Grupo"
                val remoteIcon = groupSnapshot.child("iconName").value as? String ?: "People"
                val remoteImgUrl = groupSnapshot.child("imageUrl").value as? String

                // Sincronizar Grupo
                val allGroups = expenseDao.getAllGroupsOnce()
                val localGroup = allGroups.find { it.remoteId == id }
                
                var groupLocalPath = localGroup?.imagePath
                // Download when the URL changed, no local path exists yet, or the stored file has
                // disappeared.
                if (remoteImgUrl != null && (localGroup?.remoteImageUrl != remoteImgUrl || localGroup?.imagePath == null || !File(localGroup.imagePath).exists())) {
                    groupLocalPath = downloadImageLocally(remoteImgUrl, "group_${id}")
                }

                val localGroupId = if (localGroup == null) {
                    expenseDao.insertGroup(GroupEntity(name = remoteName, iconName = remoteIcon, remoteId = id, imagePath = groupLocalPath, remoteImageUrl = remoteImgUrl))
                } else {
                    // Detectar si hubo un cambio en el nombre, icono o imagen
                    val hasSettingsChanged = localGroup.name != remoteName || localGroup.iconName != remoteIcon || localGroup.remoteImageUrl != remoteImgUrl || localGroup.imagePath != groupLocalPath
                    if (hasSettingsChanged) {
                        expenseDao.updateGroup(localGroup.copy(name = remoteName, iconName = remoteIcon, imagePath = groupLocalPath, remoteImageUrl = remoteImgUrl))
                        notificationHelper.showNotification("Grupo actualizado", "Se han modificado los ajustes del grupo $remoteName")
                    }
                    // An existing group keeps its local id, so its friends and expenses stay
                    // attached.
                    localGroup.id
                }

                // Sincronizar Miembros
                val localFriends = expenseDao.getFriendsByGroupOnce(localGroupId)
                membersSnap.children.forEach { mSnap ->
                    val mRemoteId = mSnap.key ?: return@forEach
                    val mName = mSnap.child("name").value as? String ?: "Miembro"
                    val mPhone = mSnap.child("phoneNumber").value as? String ?: ""
                    val mIsAdmin = mSnap.child("isAdmin").value as? Boolean ?: false

                    // Match by remote key, or by phone when it is non-empty, so a local friend
                    // created before sync gets linked instead of duplicated.
                    val localFriend = localFriends.find { it.remoteId == mRemoteId || (mPhone.isNotEmpty() && it.phoneNumber == mPhone) }
                    if (localFriend == null) {
                        expenseDao.insertFriend(FriendEntity(groupId = localGroupId, name = mName, phoneNumber = mPhone, isAdmin = mIsAdmin, remoteId = mRemoteId))
                        // Notificar entrada de nuevo miembro
                        if (localGroup != null && mPhone != myPhone) {
                            notificationHelper.showNotification("Nuevo miembro en $remoteName", "$mName se ha unido al grupo.")
                        }
                    } else if (localFriend.remoteId == null || localFriend.name != mName || localFriend.phoneNumber != mPhone || localFriend.isAdmin != mIsAdmin) {
                        expenseDao.updateFriend(localFriend.copy(name = mName, phoneNumber = mPhone, isAdmin = mIsAdmin, remoteId = mRemoteId))
                    }
                }

                // Sincronizar Gastos
                val expensesSnap = groupSnapshot.child("expenses")
                // Friends are re-read after the member sync so that members inserted above can be
                // matched as payers and participants.
                val currentLocalFriends = expenseDao.getFriendsByGroupOnce(localGroupId)
                val currentLocalExpenses = expenseDao.getExpensesByGroupOnce(localGroupId)

                // Identificar y eliminar gastos que ya no existen en Firebase (borrados remotamente)
                val remoteExpenseIds = expensesSnap.children.mapNotNull { it.key }
                // Only expenses that came from remote (non-null remoteId) are deleted. Local-only
                // expenses are kept.
                currentLocalExpenses.filter { it.remoteId != null && it.remoteId !in remoteExpenseIds }.forEach {
                    expenseDao.deleteExpense(it.id)
                    notificationHelper.showNotification("Gasto eliminado en $remoteName", "Se ha borrado el gasto: ${it.description}")
                }

                expensesSnap.children.forEach { expSnap ->
                    val expRemoteId = expSnap.key ?: return@forEach
                    val expDesc = expSnap.child("description").value as? String ?: ""
                    val expAmt = (expSnap.child("amount").value as? Number)?.toDouble() ?: 0.0
                    val expPayerPhone = expSnap.child("payerPhone").value as? String ?: ""
                    // A missing or non-Long timestamp falls back to now, which also counts as
                    // recent for the one-minute notification check below.
                    val expTimestamp = expSnap.child("timestamp").value as? Long ?: System.currentTimeMillis()
                    val expImgUrl = expSnap.child("imageUrl").value as? String
                    val expCategory = expSnap.child("category").value as? String ?: "Otros"
                    val expIsArchived = expSnap.child("isArchived").value as? Boolean ?: false

                    // An expense whose payer phone matches no local friend is skipped entirely,
                    // and is retried on the next snapshot.
                    val payer = currentLocalFriends.find { it.phoneNumber == expPayerPhone } ?: return@forEach
                    
                    val localExp = currentLocalExpenses.find { it.remoteId == expRemoteId }
                    
                    var expLocalPath = localExp?.imagePath
                    // Unlike the group image, this is re-downloaded only when the local file is
                    // missing, not when the URL changes.
                    if (expImgUrl != null && (expLocalPath == null || !File(expLocalPath).exists())) {
                        expLocalPath = downloadImageLocally(expImgUrl, expRemoteId)
                    }

                    if (localExp == null) {
                        val newExpId = expenseDao.insertExpense(ExpenseEntity(
                            groupId = localGroupId, 
                            description = expDesc, 
                            amount = expAmt, 
                            payerId = payer.id, 
                            category = expCategory, 
                            isArchived = expIsArchived,
                            imagePath = expLocalPath,
                            remoteImageUrl = expImgUrl,
                            timestamp = expTimestamp, 
                            remoteId = expRemoteId
                        ))
                        // Notificar nuevo gasto reciente si el grupo ya existía y el pagador no soy yo
                        if (localGroup != null && expPayerPhone != myPhone && (System.currentTimeMillis() - expTimestamp < 60000)) {
                            val msgTitle = if (expDesc.startsWith("Pago:")) "Deuda saldada en $remoteName" else "Nuevo gasto en $remoteName"
                            val msgBody = if (expDesc.startsWith("Pago:")) "${payer.name} ha realizado un pago: $expDesc" else "${payer.name} ha añadido: $expDesc (€${"%.2f".format(expAmt)})"
                            notificationHelper.showNotification(msgTitle, msgBody)
                        }

                        // Participants are written only when the expense is first inserted. Later
                        // edits never change them.
                        val participantPhones = expSnap.child("participantPhones").children.mapNotNull { it.value as? String }
                        if (participantPhones.isNotEmpty()) {
                            // The amount is divided by every listed phone, including phones with
                            // no local friend. For example, 30.0 over 3 phones gives 10.0 each, so
                            // if one phone is unmatched only 20.0 is stored across participants.
                            val splitAmount = expAmt / participantPhones.size
                            val participants = participantPhones.mapNotNull { phone ->
                                currentLocalFriends.find { it.phoneNumber == phone }?.let {
                                    ExpenseParticipantEntity(expenseId = newExpId, friendId = it.id, amount = splitAmount)
                                }
                            }
                            expenseDao.insertParticipants(participants)
                        }
                    } else if (localExp.description != expDesc || localExp.amount != expAmt || localExp.payerId != payer.id || localExp.imagePath != expLocalPath || localExp.remoteImageUrl != expImgUrl || localExp.category != expCategory || localExp.isArchived != expIsArchived) {
                        expenseDao.updateExpense(localExp.copy(description = expDesc, amount = expAmt, payerId = payer.id, category = expCategory, isArchived = expIsArchived, imagePath = expLocalPath, remoteImageUrl = expImgUrl))
                        if (expPayerPhone != myPhone) {
                            notificationHelper.showNotification("Gasto modificado en $remoteName", "${payer.name} ha editado el gasto: $expDesc")
                        }
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }
}
