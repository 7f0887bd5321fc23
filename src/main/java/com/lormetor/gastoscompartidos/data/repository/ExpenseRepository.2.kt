package com.lormetor.gastoscompartidos.data.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.lormetor.gastoscompartidos.data.local.dao.ExpenseDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ExpenseRepository(
    private val expenseDao: ExpenseDao
) {
    private val database = FirebaseDatabase.getInstance("https://expense-app-default-rtdb.example/").reference
    private val groupsRef = database.child("groups")
    private val storage = FirebaseStorage.getInstance().reference
    private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var syncListener: ValueEventListener? = null

    suspend fun deleteGroup(groupId: Long) {
        val group = expenseDao.getGroupById(groupId)
        val remoteId = group?.remoteId
        
        // Groups without a remoteId are deleted only locally. If the remote removal throws, the
        // exception propagates and the local row is kept.
        if (group != null && remoteId != null) {
            // 1. Borrar de la Base de Datos Real
            groupsRef.child(remoteId).removeValue().await()
            
            // 2. Borrar imágenes de Storage
            try {
                val groupStorageRef = storage.child("groups/$remoteId")
                // listAll returns only files directly under this path, so nested folders are not
                // deleted. Storage errors are only logged and local deletion still runs.
                val listResult = groupStorageRef.listAll().await()
                for (item in listResult.items) {
                    item.delete().await()
                }
            } catch (e: Exception) {
                Log.e("ExpenseRepository", "Error deleting group storage: ${e.message}")
            }
        }
        
        // 3. Borrar localmente
        expenseDao.deleteGroup(groupId)
    }

    fun startRealtimeSync(myPhoneNumber: String) {
        // A later call with another phone number is ignored until stopRealtimeSync.
        if (syncListener != null) return
        
        syncListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each snapshot gets its own coroutine, so handlers may overlap; SupervisorJob
                // keeps one failure from cancelling the others.
                repositoryScope.launch {
                    handleRealtimeSnapshot(snapshot, myPhoneNumber)
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        groupsRef.addValueEventListener(syncListener!!)
    }

    fun stopRealtimeSync() {
        syncListener?.let {
            groupsRef.removeEventListener(it)
            // Clearing the field lets startRealtimeSync register again.
            syncListener = null
        }
    }
}
