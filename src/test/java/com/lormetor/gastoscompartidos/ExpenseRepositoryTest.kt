/*
 * Exercises ExpenseRepository directly, without UI, on an in-memory Room database and the shared
 * Firebase instance at REMOTE_URL. The first test checks that a new group is stored locally and
 * also under groups/<remoteId> remotely. It also checks that a repeated phone number does not add
 * a second member and that an expense splits evenly. The second test makes the cover upload fail
 * and checks that the group is still written remotely, without imageUrl, while keeping its local
 * image path. Remote state arrives asynchronously, so the companion's waitUntil polls for it.
 */
package com.lormetor.gastoscompartidos

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.database.FirebaseDatabase
import com.lormetor.gastoscompartidos.data.local.AppDatabase
import com.lormetor.gastoscompartidos.data.repository.ExpenseRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExpenseRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * allowMainThreadQueries lets the runBlocking test bodies call DAO methods on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repository = ExpenseRepository(db.expenseDao(), context)

    @After
    fun tearDown() = db.close()

    @Test
    fun addGroupIsLocalAndRemoteAndExpenseSplitsEvenly() = runBlocking {
        val groupId = repository.addGroup("Viaje", "Vuelo")
        val group = repository.allGroups.first().single()
        assertEquals(groupId, group.id)
        val remote = FirebaseDatabase.getInstance(REMOTE_URL).getReference("groups/${group.remoteId}")
        // The remote write is asynchronous, so the test polls until the name appears before
        // reading any other field.
        waitUntil { remote.get().await().child("name").value == "Viaje" }
        assertEquals("Vuelo", remote.get().await().child("iconName").value)

        repository.addFriend(groupId, "Ana", "600")
        repository.addFriend(groupId, "Luis", "700")
        // Un teléfono que ya está en el grupo no se añade otra vez
        repository.addFriend(groupId, "Ana bis", "600")
        // The size check proves the repeated phone was skipped. Destructuring then takes the two
        // members in DAO order, Ana first, then Luis.
        val (ana, luis) = db.expenseDao().getFriendsByGroupOnce(groupId).also { assertEquals(2, it.size) }
        repository.addExpense(groupId, "Cena", 30.0, ana.id, listOf(ana.id, luis.id), category = "Comida")
        val shares = repository.getParticipantsByGroup(groupId).first()
        // 30 split over two participants gives 30 / 2 = 15 each.
        assertEquals(listOf(ana.id to 15.0, luis.id to 15.0), shares.map { it.friendId to it.amountOwed })
    }

    @Test
    fun groupWhoseCoverCannotBeUploadedIsStillWrittenRemotely() = runBlocking {
        // Storage no puede guardar nada bajo groups/: la subida de la portada falla
        val storageGroups = File(System.getProperty("java.io.tmpdir"), "firebase-storage-stub/groups")
        // A plain file replaces the groups directory, so Storage cannot create anything under
        // groups/ and the cover upload fails.
        storageGroups.deleteRecursively()
        storageGroups.createNewFile()
        try {
            val cover = File(context.filesDir, "portada.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            repository.addGroup("Piso", "Casa", cover.path)
            val group = repository.allGroups.first().single()
            val remote = FirebaseDatabase.getInstance(REMOTE_URL).getReference("groups/${group.remoteId}")
            waitUntil { remote.get().await().child("name").value == "Piso" }
            assertEquals(null, remote.get().await().child("imageUrl").value)
            assertEquals(cover.path, db.expenseDao().getGroupById(group.id)?.imagePath)
        } finally {
            // Deleted in finally, so later uploads under groups/ work again even when an assertion
            // fails.
            storageGroups.delete()
        }
    }

    companion object {
        const val REMOTE_URL = "https://example-project-default-rtdb.firebaseio.example/"

        /**
         * Polls every 20 ms for up to 10 seconds, then throws IllegalStateException. The condition
         * may suspend, so it can read from Firebase or Room.
         */
        fun waitUntil(condition: suspend () -> Boolean) = runBlocking {
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "condición no cumplida" }
                Thread.sleep(20)
            }
        }
    }
}
