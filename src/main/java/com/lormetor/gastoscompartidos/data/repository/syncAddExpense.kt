package com.lormetor.gastoscompartidos.data.repository

import android.net.Uri
import android.util.Log
import com.google.firebase.database.DatabaseReference
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity
import java.io.File
import kotlinx.coroutines.tasks.await

// Función que sube la imagen a Firebase Storage (si existe localmente), crea la URL remota y guarda el registro en la base de datos
suspend fun ExpenseRepository.syncAddExpense(
    localImagePath: String?,
    grid: String,
    remoteId: String,
    expense: ExpenseEntity,
    insertedId: Long,
    friends: List<FriendEntity>,
    remoteExpenseRef: DatabaseReference,
    description: String,
    amount: Double,
    payerPhone: String,
    category: String,
    participantIds: List<Long>
) {
    try {
        // This stays null when there is no existing local file or its upload fails, and the remote
        // record then gets a null imageUrl.
        var remoteImageUrl: String? = null
        // Si hay una imagen local, la sube a Firebase Storage
        if (localImagePath != null) {
            val imageFile = File(localImagePath)
            // Si el ticket no se puede subir, el gasto se guarda en Firebase sin imagen
            if (imageFile.exists()) try {
                // The file is named by remoteId, so syncing the same expense again overwrites the
                // same object.
                val imageRef = storage.child("groups/$grid/$remoteId.jpg")
                // Awaited so the download URL is requested only after the upload has finished.
                imageRef.putFile(Uri.fromFile(imageFile)).await()
                remoteImageUrl = imageRef.downloadUrl.await().toString()

                // Guarda la URL remota en el gasto local
                val updatedExpense = expense.copy(id = insertedId, remoteImageUrl = remoteImageUrl)
                // The copy takes insertedId so the update targets the row that was just inserted.
                expenseDao.updateExpense(updatedExpense)
            } catch (e: Exception) {
                Log.e("ExpenseRepository", "Error uploading ticket: ${e.message}")
            }
        }

        // Busca los números de teléfono de los participantes en la lista de amigos
        val participantPhones = friends.filter { it.id in participantIds }.mapNotNull { it.phoneNumber }

        // Prepara el paquete de datos para guardarlo en la base de datos remota
        val remoteData = mapOf(
            "description" to description,
            "amount" to amount,
            "payerPhone" to payerPhone,
            "participantPhones" to participantPhones,
            "timestamp" to expense.timestamp,
            "imageUrl" to remoteImageUrl,
            "category" to category
        )
        // Sube los datos también a la nube
        remoteExpenseRef.setValue(remoteData).await()
    } catch (e: Exception) {
        // Awaited, so a failed Firebase write is caught and logged here.
        Log.e("ExpenseRepository", "Error syncing expense: ${e.message}")
    }
}
