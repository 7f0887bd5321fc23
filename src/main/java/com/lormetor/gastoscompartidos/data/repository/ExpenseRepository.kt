package com.lormetor.gastoscompartidos.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.lormetor.gastoscompartidos.data.local.dao.ExpenseDao
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseParticipantEntity
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity
import com.lormetor.gastoscompartidos.data.local.entity.GroupEntity
import com.lormetor.gastoscompartidos.utils.NotificationHelper
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class ExpenseRepository(
    internal val expenseDao: ExpenseDao,
    private val context: Context
) {
    private val database = FirebaseDatabase.getInstance("https://example-project-default-rtdb.firebaseio.example/").reference
    internal val storage = FirebaseStorage.getInstance().reference
    
    private val groupsRef = database.child("groups")
    private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val notificationHelper = NotificationHelper(context)
    private var syncListener: ValueEventListener? = null
    private val syncMutex = Mutex()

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
                    // Si la portada no se puede subir, el grupo se guarda en Firebase sin ella y
                    // updateGroup la vuelve a subir
                    if (file.exists()) try {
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
                    } catch (e: Exception) {
                        Log.e("ExpenseRepository", "Error uploading group cover: ${e.message}")
                    }
                }
                
                // Subir a RTDB
                val groupData = mapOf(
                    "name" to name,
                    "iconName" to iconName,
                    "createdAt" to System.currentTimeMillis(),
                    "imageUrl" to remoteImageUrl
                )
                // updateChildren keeps the members that addFriend may have written meanwhile.
                ref.updateChildren(groupData).await()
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
        
        // Sin foto, la portada remota también se quita
        var newRemoteImageUrl = if (localImagePath == null) null else existing.remoteImageUrl
        
        // Si la imagen local ha cambiado (es un path de archivo) o aún no se subió, subirla a Storage
        if (localImagePath != null && (localImagePath != existing.imagePath || existing.remoteImageUrl == null)) {
            val file = File(localImagePath)
            if (file.exists()) {
                try {
                    val remoteImageRef = storage.child("groups/$remoteId/cover.jpg")
                    remoteImageRef.putFile(Uri.fromFile(file)).await()
                    newRemoteImageUrl = remoteImageRef.downloadUrl.await().toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // La URL anterior ya no es de esta portada: se quita, y al guardar otra vez se reintenta
                    newRemoteImageUrl = null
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
                // Each snapshot gets its own coroutine; SupervisorJob keeps one failure from
                // cancelling the others. The mutex, taken in order of arrival, runs them one at a
                // time, so two snapshots never insert the same group or expense twice.
                repositoryScope.launch(start = CoroutineStart.UNDISPATCHED) {
                    syncMutex.withLock { syncOnDataChange(snapshot, myPhoneNumber) }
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

    internal suspend fun syncFromSnapshot(snapshot: DataSnapshot, myPhone: String) {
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
                
                // Si la URL remota que tenía el grupo ya no está, la portada se quitó en otro móvil;
                // una portada aún sin subir (sin URL remota) se conserva.
                var groupLocalPath = if (remoteImgUrl == null && localGroup?.remoteImageUrl != null) null else localGroup?.imagePath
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
                // Solo se borran los gastos que Firebase ya confirmó (syncStatus 2). Uno cuya subida
                // aún no se ha confirmado es solo local y se conserva.
                currentLocalExpenses.filter { it.syncStatus == 2 && it.remoteId !in remoteExpenseIds }.forEach {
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

                    // Las partes se calculan igual al insertar el gasto que al cambiarlo desde otro móvil.
                    val participantPhones = expSnap.child("participantPhones").children.mapNotNull { it.value as? String }
                    // The amount is divided by every listed phone, including phones with
                    // no local friend. For example, 30.0 over 3 phones gives 10.0 each, so
                    // if one phone is unmatched only 20.0 is stored across participants.
                    val splitAmount = expAmt / participantPhones.size
                    fun participantsOf(expenseId: Long) = participantPhones.mapNotNull { phone ->
                        currentLocalFriends.find { it.phoneNumber == phone }?.let {
                            ExpenseParticipantEntity(expenseId = expenseId, friendId = it.id, amountOwed = splitAmount)
                        }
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
                            remoteId = expRemoteId,
                            syncStatus = 2 // Viene de Firebase: ya está confirmado
                        ))
                        // Notificar nuevo gasto reciente si el grupo ya existía y el pagador no soy yo
                        if (localGroup != null && expPayerPhone != myPhone && (System.currentTimeMillis() - expTimestamp < 60000)) {
                            val msgTitle = if (expDesc.startsWith("Pago:")) "Deuda saldada en $remoteName" else "Nuevo gasto en $remoteName"
                            val msgBody = if (expDesc.startsWith("Pago:")) "${payer.name} ha realizado un pago: $expDesc" else "${payer.name} ha añadido: $expDesc (€${"%.2f".format(expAmt)})"
                            notificationHelper.showNotification(msgTitle, msgBody)
                        }

                        if (participantPhones.isNotEmpty()) {
                            expenseDao.insertParticipants(participantsOf(newExpId))
                        }
                    } else {
                        // Si otro móvil cambió el importe, el pagador o los participantes, el gasto y
                        // sus partes se sustituyen juntos. Solo cuentan los teléfonos de amigos locales.
                        // Como está en Firebase, queda confirmado (syncStatus 2) aunque la confirmación
                        // de su propia subida aún no haya llegado.
                        val localPhones = expenseDao.getParticipantsForExpense(localExp.id).mapNotNull { p -> currentLocalFriends.find { it.id == p.friendId }?.phoneNumber }
                        val remotePhones = participantPhones.filter { phone -> currentLocalFriends.any { it.phoneNumber == phone } }
                        val splitChanged = localExp.amount != expAmt || localExp.payerId != payer.id || localPhones.sorted() != remotePhones.sorted()
                        if (splitChanged || localExp.description != expDesc || localExp.imagePath != expLocalPath || localExp.remoteImageUrl != expImgUrl || localExp.category != expCategory || localExp.isArchived != expIsArchived) {
                            val updated = localExp.copy(description = expDesc, amount = expAmt, payerId = payer.id, category = expCategory, isArchived = expIsArchived, imagePath = expLocalPath, remoteImageUrl = expImgUrl, syncStatus = 2)
                            if (splitChanged) expenseDao.updateExpenseWithParticipants(updated, participantsOf(localExp.id)) else expenseDao.updateExpense(updated)
                            if (expPayerPhone != myPhone) {
                                notificationHelper.showNotification("Gasto modificado en $remoteName", "${payer.name} ha editado el gasto: $expDesc")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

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
            imagePath = localImagePath, // Guardamos la ruta física
            remoteImageUrl = null,
            remoteId = expenseRemoteId
        )
        val expenseId = expenseDao.insertExpense(expense)

        // 5. Registrar participantes
        val shareValue = amount / participantIds.size
        val participants = participantIds.map {
            ExpenseParticipantEntity(expenseId = expenseId, friendId = it, amountOwed = shareValue)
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
                "payerPhone" to payerPhoneNumber,
                "category" to category,
                "timestamp" to System.currentTimeMillis(),
                "participantPhones" to participantIds.mapNotNull { friendId ->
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
        if (localImagePath != null && (localImagePath != existing.imagePath || existing.remoteImageUrl == null)) {
            val file = File(localImagePath)
            if (file.exists()) {
                try {
                    // Keyed by group and expense remote ids, so a new image overwrites the
                    // previous one.
                    val storageRef = storage.child("groups/$grid/${rid}.jpg")
                    storageRef.putFile(Uri.fromFile(file)).await()
                    // If the upload fails, the URL is cleared so that the next save uploads it again.
                    remoteUrl = storageRef.downloadUrl.await().toString()
                } catch (e: Exception) { e.printStackTrace(); remoteUrl = null }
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
            ExpenseParticipantEntity(expenseId = id, friendId = friendId, amountOwed = share)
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

    // Archiva todos los gastos de un grupo
    suspend fun archiveExpensesInGroup(groupId: Long) {
        val group = expenseDao.getGroupById(groupId)
        // Without a remote id, nothing is archived locally either.
        val gid = group?.remoteId ?: return
        expenseDao.archiveExpensesInGroup(groupId)
        // Archivar también los gastos remotos
        val snap = groupsRef.child(gid).child("expenses").get().await()
        // Una sola escritura: los oyentes nunca ven el grupo archivado a medias.
        groupsRef.child(gid).child("expenses").updateChildren(snap.children.mapNotNull { it.key }.associate { "$it/isArchived" to true }).await()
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
