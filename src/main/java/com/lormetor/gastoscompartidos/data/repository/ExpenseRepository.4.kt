package com.lormetor.gastoscompartidos.data.repository

import android.content.Context
import android.net.Uri
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.lormetor.gastoscompartidos.data.local.dao.ExpenseDao
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseParticipantEntity
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class ExpenseRepository(
    private val expenseDao: ExpenseDao,
    private val context: Context
) {
    private val groupsRef = FirebaseDatabase.getInstance("https://app-rtdb.example").getReference("groups")

    /**
     * SupervisorJob keeps one failed upload from cancelling the others; launched work continues
     * after the calling function returns.
     */
    private val repositoryScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Returns the absolute path, or null on any failure.
     */
    private suspend fun downloadImageLocally(url: String, remoteId: String): String? {
        return try {
            // The same remoteId reuses and overwrites the same file.
            val file = File(context.filesDir, "ticket_$remoteId.jpg")

            // Descarga en un hilo de IO para no congelar la app
            val inputStream = withContext(Dispatchers.IO) {
                URL(url).openStream()
            }

            inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }

            file.absolutePath // Devuelve la ruta en el cel (ej: "/data/user/0/.../ticket_ABC.jpg")
        } catch (e: Exception) {
            e.printStackTrace()
            null // Si falla (ej: no hay internet), devuelve nulo
        }
    }

    /**
     * Returns silently when the group is missing or has no remoteId.
     */
    suspend fun addFriend(groupId: Long, name: String, phoneNumber: String? = null, isAdmin: Boolean = false) {
        // 1. Obtenemos el ID remoto del grupo actual
        val groupRemoteId = expenseDao.getGroupById(groupId)?.remoteId ?: return

        // Obtenemos las personas que ya existen en este grupo para compararlas
        val currentFriends = expenseDao.getFriendsByGroupOnce(groupId)

        // --- BARRERA 1: CHECK-LOCAL ---
        // Buscamos si ya existe por número de teléfono (si escribió uno)
        val existsLocally = currentFriends.any {
            // A null phone number never counts as a match, so a friend without a phone is always
            // added, even when the same name is already in the group.
            it.phoneNumber == phoneNumber && phoneNumber != null
        }

        if (existsLocally) {
            // Si ya existe en el Room, salimos de la función sin hacer nada
            return
        }

        // --- ESCRITURA EN FIREBASE ---
        // 2. Creamos la referencia en Firebase debajo de "members"
        val newMemberRef = groupsRef.child(groupRemoteId).child("members").push()
        // The key is stored even when it is null, and the local insert still happens.
        val remoteId = newMemberRef.key

        // 3. Guardado LOCAL INMEDIATO (Respuesta instantánea para el usuario)
        val localFriend = FriendEntity(
            groupId = groupId,
            name = name,
            phoneNumber = phoneNumber,
            isAdmin = isAdmin,
            remoteId = remoteId // Guardamos el ID que genera Firebase automáticamente
        )
        expenseDao.insertFriend(localFriend)

        // 4. Subida al NUBE (Se ejecuta en segundo plano, no congela la app)
        val friendData = mapOf(
            "name" to name,
            "phoneNumber" to phoneNumber,
            "isAdmin" to isAdmin
        )

        // Not awaited and its result is ignored, so the local friend already exists even if this
        // write fails.
        newMemberRef.setValue(friendData)
    }

    suspend fun addExpense(
        groupId: Long,
        description: String,
        amount: Double,
        payerId: Long,
        participantIds: List<Long>,
        localImagePath: String? = null, // Ruta local del ticket
        category: String = "Otros"
    ) {
        // 1. Buscamos el teléfono del pagador (necesario para las notificaciones)
        val currentFriends = expenseDao.getFriendsByGroupOnce(groupId)
        // A payer with no phone is sent to the database as an empty string.
        val payerPhoneNumber = currentFriends.find { it.id == payerId }?.phoneNumber ?: ""

        // 2. Obtenemos el ID remoto del grupo
        val groupRemoteId = expenseDao.getGroupById(groupId)?.remoteId ?: return

        // 3. Preparamos el gasto en Firebase (PUSH)
        val newExpenseRef = groupsRef.child(groupRemoteId).child("expenses").push()
        // Returns before anything is written locally, so a missing push key leaves no expense row
        // and no participants.
        val expenseRemoteId = newExpenseRef.key ?: return

        // 4. GUARDADO LOCAL PRIMERO (Instantáneo)
        val expense = ExpenseEntity(
            groupId = groupId,
            description = description,
            amount = amount,
            payerId = payerId,
            category = category,
            localImagePath = localImagePath, // Guardamos la ruta física
            remoteImageUrl = null,
            remoteId = expenseRemoteId
        )
        val expenseId = expenseDao.insertExpense(expense)

        // 5. Registrar participantes
        val shareValue = amount / participantIds.size
        val participants = participantIds.map {
            ExpenseParticipantEntity(expenseId = expenseId, friendId = it, shareAmount = shareValue)
        }
        expenseDao.insertParticipants(participants)

        // 6. Subida al NUBE inmediata (Background)
        repositoryScope.launch {
            // Stays null when there is no image or the upload fails, and is sent as null.
            var finalImageUrl: String? = null

            // PUNTO 1: INTERCEPTAR LA IMAGEN
            if (localImagePath != null) {
                // Pedimos una referencia en Cloud Storage (tu bucket)
                // Guardamos el archivo con un nombre basado en el remoteId de Firebase
                val storageRef = FirebaseStorage.getInstance().reference
                // The file name reuses both remote IDs, so retrying the same expense overwrites
                // the same object.
                val imageRef = storageRef.child("receipts/$groupRemoteId/ticket_${expenseRemoteId}.jpg")

                val file = Uri.fromFile(File(localImagePath))

                try {
                    // Esperamos a que la imagen suba (sigue dentro de la corrutina, no molesta la UI)
                    imageRef.putFile(file).await()

                    // PUNTO 2: OBTENER LA URL FINAL
                    // Si subió bien, pedimos el link para guardarlo en Firebase Database
                    finalImageUrl = imageRef.downloadUrl.await().toString()
                } catch (e: Exception) {
                    // Si falla Storage, el link queda nulo y el gasto se guarda sin imagen
                    println("REPO - ERROR al subir imagen a Storage: ${e.message}")
                }
            }
            // PUNTO 3: PREPARAR PAYLOAD PARA LA NOTIFICACIÓN (y DB de Rtdb)
            val expenseData = mapOf(
                "description" to description,
                "amount" to amount,
                "payerId" to payerPhoneNumber,
                "category" to category,
                "timestamp" to System.currentTimeMillis(),
                "participantIds" to participantIds.mapNotNull { friendId ->
                    currentFriends.find { it.id == friendId }?.phoneNumber
                },
                "imageUrl" to finalImageUrl // URL de Storage (string)
            )

            // Guardamos en Realtime Database
            newExpenseRef.setValue(expenseData)
                .addOnSuccessListener {
                    // PUNTO 4: AVISAR A ROOM QUE TODO SALIÓ PERFECTO
                    repositoryScope.launch {
                        // Runs only after the database write succeeds; a new launch is needed
                        // because the listener runs outside the coroutine. If the write fails, the
                        // local row keeps its original status.
                        expenseDao.updateExpenseRemoteStatus(
                            expenseId = expenseId,
                            remoteId = expenseRemoteId,
                            syncStatus = 2,
                            remoteImageUrl = finalImageUrl // Guardamos la URL que nos dio el link de Storage
                        )
                    }
                }
                .addOnFailureListener {
                    // Si la subida falla, el estado local no se actualiza
                    println("REPO - Fallo en registro de Realtime DB: ${it.message}")
                }
        }
    }
}
