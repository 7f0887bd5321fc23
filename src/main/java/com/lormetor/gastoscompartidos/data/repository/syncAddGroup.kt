package com.lormetor.gastoscompartidos.data.repository

import android.net.Uri
import android.util.Log
import com.google.firebase.database.DatabaseReference
import java.io.File
import kotlinx.coroutines.tasks.await

// Función similar pero para los grupos
suspend fun ExpenseRepository.syncAddGroup(localImagePath: String?, remoteId: String, localId: Long, remoteRef: DatabaseReference, name: String, iconName: String) {
    try {
        var remoteImageUrl: String? = null
        // Sube la imagen de portada del grupo si existe
        if (localImagePath != null) {
            val imageFile = File(localImagePath)
            // Si la portada no se puede subir, el grupo se guarda en Firebase sin ella
            if (imageFile.exists()) try {
                // Each group has one cover path, so a new upload replaces the previous cover.
                val imageRef = storage.child("groups/$remoteId/cover.jpg")
                imageRef.putFile(Uri.fromFile(imageFile)).await()
                remoteImageUrl = imageRef.downloadUrl.await().toString()

                // Guarda la URL en la base de datos local
                val groupEntity = expenseDao.getGroupById(localId)
                // If the local group row is missing, only the local update is skipped and Firebase
                // still receives the URL.
                if (groupEntity != null) {
                    expenseDao.updateGroup(groupEntity.copy(remoteImageUrl = remoteImageUrl))
                }
            } catch (e: Exception) {
                Log.e("ExpenseRepository", "Error uploading group cover: ${e.message}")
            }
        }

        // Guarda los datos del grupo en Firebase
        remoteRef.setValue(
            mapOf(
                "name" to name,
                "iconName" to iconName,
                "imageUrl" to remoteImageUrl
            )
        ).await()
    } catch (e: Exception) {
        // Awaited, so a failed Firebase write is caught and logged here.
        Log.e("ExpenseRepository", "Error syncing group: ${e.message}")
    }
}
