package com.lormetor.gastoscompartidos.data.repository

import android.content.Context
import android.net.Uri
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.lormetor.gastoscompartidos.data.local.dao.ExpenseDao
import com.lormetor.gastoscompartidos.data.local.entity.GroupEntity
import com.lormetor.gastoscompartidos.utils.NotificationHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ExpenseRepository(
    private val expenseDao: ExpenseDao,
    private val context: Context
) {
    private val database = FirebaseDatabase.getInstance("https://example-project-default-rtdb.firebaseio.example/").reference
    private val storage = FirebaseStorage.getInstance().reference
    
    private val groupsRef = database.child("groups")
    private val repositoryScope = CoroutineScope(Dispatchers.IO)
    private val notificationHelper = NotificationHelper(context)
    private var syncListener: ValueEventListener? = null

    val allGroups: Flow<List<GroupEntity>> = expenseDao.getAllGroups()

    suspend fun addGroup(name: String, iconName: String = "People", localImagePath: String? = null): Long {
        // push() builds the key on the device, so the remote id exists before any network call.
        val ref = groupsRef.push()
        val remoteId = ref.key ?: ""
        
        // 1. Guardado instantáneo local
        val groupLocal = GroupEntity(
            name = name, 
            iconName = iconName, 
            remoteId = remoteId, 
            imagePath = localImagePath
        )
        // Saved before the background work starts, so the returned id is valid even when the sync
        // fails.
        val localId = expenseDao.insertGroup(groupLocal)
        
        // 2. Sincronización remota en segundo plano
        repositoryScope.launch {
            try {
                var remoteImageUrl: String? = null
                
                // Si hay una imagen local, la subimos
                if (localImagePath != null) {
                    val file = File(localImagePath)
                    if (file.exists()) {
                        // Same path as in updateGroup, so a later upload overwrites this cover.
                        val remoteImageRef = storage.child("groups/$remoteId/cover.jpg")
                        remoteImageRef.putFile(Uri.fromFile(file)).await()
                        remoteImageUrl = remoteImageRef.downloadUrl.await().toString()
                        // Actualizar local con la URL remota
                        expenseDao.updateGroup(
                            GroupEntity(
                                id = localId,
                                name = name,
                                iconName = iconName,
                                remoteId = remoteId,
                                imagePath = localImagePath,
                                remoteImageUrl = remoteImageUrl
                            )
                        )
                    }
                }
                
                // Subir a RTDB
                val groupData = mapOf(
                    "name" to name,
                    "iconName" to iconName,
                    "createdAt" to System.currentTimeMillis(),
                    "imageUrl" to remoteImageUrl
                )
                // If the image upload throws, this write is skipped too and the group stays local
                // only.
                ref.setValue(groupData).await()
            } catch (e: Exception) {
                // Si falla la red, al menos tenemos el grupo local
            }
        }
        return localId
    }

    suspend fun updateGroup(id: Long, name: String, iconName: String, localImagePath: String? = null) {
        // Returns quietly when the group is unknown or was never given a remote id.
        val existing = expenseDao.getGroupById(id) ?: return
        val remoteId = existing.remoteId ?: return
        
        var newRemoteImageUrl = existing.remoteImageUrl
        
        // Si la imagen local ha cambiado (es un path de archivo), subirla a Storage
        if (localImagePath != null && localImagePath != existing.imagePath) {
            val file = File(localImagePath)
            if (file.exists()) {
                try {
                    val remoteImageRef = storage.child("groups/$remoteId/cover.jpg")
                    remoteImageRef.putFile(Uri.fromFile(file)).await()
                    newRemoteImageUrl = remoteImageRef.downloadUrl.await().toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        
        val updatedGroup = existing.copy(name = name, iconName = iconName, imagePath = localImagePath, remoteImageUrl = newRemoteImageUrl)
        expenseDao.updateGroup(updatedGroup)
        
        // Runs in the caller's coroutine, so a failure here throws to the caller after the local
        // row is already updated.
        groupsRef.child(remoteId).updateChildren(mapOf(
            "name" to name,
            "iconName" to iconName,
            "imageUrl" to newRemoteImageUrl
        )).await()
    }

}
