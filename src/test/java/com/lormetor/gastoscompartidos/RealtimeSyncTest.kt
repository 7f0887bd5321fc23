/*
 * Simulates two phones, A and B, each with its own in-memory Room database and ExpenseRepository,
 * sharing the one Firebase instance cleared in init. A single long test walks a group's life in
 * order. B, synced as phone 700, receives only the group where 700 is a member, then follows A's
 * new, edited, re-split and deleted expenses, with notifications. A pending local expense on B
 * survives until its upload is confirmed, expenses B adds and A archives raise no edit notice, and
 * a removed cover stays removed. Each step polls with waitUntil, because sync is asynchronous.
 */
package com.lormetor.gastoscompartidos

import android.app.NotificationManager
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.database.FirebaseDatabase
import com.lormetor.gastoscompartidos.ExpenseRepositoryTest.Companion.waitUntil
import com.lormetor.gastoscompartidos.data.local.AppDatabase
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseParticipantEntity
import com.lormetor.gastoscompartidos.data.repository.ExpenseRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Dos móviles, cada uno con su Room, sobre el mismo sustituto de Firebase. */
@RunWith(RobolectricTestRunner::class)
class RealtimeSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val dbA = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val dbB = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    /**
     * Both phones use the same context. Only their databases differ.
     */
    private val phoneA = ExpenseRepository(dbA.expenseDao(), context)
    private val phoneB = ExpenseRepository(dbB.expenseDao(), context)
    private val daoB = dbB.expenseDao()

    init {
        // JUnit builds a new instance for each test method, so clearing in the constructor runs
        // before every test.
        clearRemote()
    }

    @After
    fun tearDown() {
        // Syncs stop before their databases close, so no incoming change is applied to a closed
        // database.
        phoneA.stopRealtimeSync()
        phoneB.stopRealtimeSync()
        dbA.close()
        dbB.close()
    }

    /**
     * Reads the title extra of every notification the shadow NotificationManager has recorded, old
     * ones included. Counts taken later can therefore only grow.
     */
    private fun notificationTitles() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title") }

    /** Partes de los gastos sin archivar, por teléfono: lo que suman los balances. */
    private suspend fun shares(db: AppDatabase, groupId: Long): List<Pair<String?, Double>> {
        // Keyed by phone number, because local ids differ between the two databases. Sorting makes
        // the lists directly comparable.
        val friends = db.expenseDao().getFriendsByGroupOnce(groupId)
        return db.expenseDao().getParticipantsByGroup(groupId).first()
            .map { p -> friends.single { it.id == p.friendId }.phoneNumber to p.amountOwed }.sortedBy { it.first }
    }

    @Test
    fun phoneBReceivesGroupAndFollowsItsExpenses() = runBlocking {
        val groupA = phoneA.addGroup("Viaje", "Vuelo")
        phoneA.addFriend(groupA, "Ana", "600", isAdmin = true)
        phoneA.addFriend(groupA, "Bea", "700")
        // Secreto has only Ana (600), so B, synced as 700, must never receive it. That is checked
        // at the end.
        val secret = phoneA.addGroup("Secreto")
        phoneA.addFriend(secret, "Ana", "600", isAdmin = true)
        phoneA.startRealtimeSync("600")
        phoneB.startRealtimeSync("700")

        // B's group and both of its members must arrive before any of their fields are read.
        waitUntil { daoB.getAllGroupsOnce().isNotEmpty() && daoB.getFriendsByGroupOnce(daoB.getAllGroupsOnce()[0].id).size == 2 }
        val groupB = daoB.getAllGroupsOnce().single()
        assertEquals("Viaje" to "Vuelo", groupB.name to groupB.iconName)
        assertEquals(listOf("Ana" to true, "Bea" to false), daoB.getFriendsByGroupOnce(groupB.id).map { it.name to it.isAdmin })

        val (ana, bea) = dbA.expenseDao().getFriendsByGroupOnce(groupA)
        // Known text content, so B's downloaded copy can be compared with it.
        val ticket = File(context.filesDir, "cena.jpg").apply { writeText("ticket") }
        phoneA.addExpense(groupA, "Cena", 30.0, ana.id, listOf(ana.id, bea.id), ticket.absolutePath, "Comida")
        waitUntil { phoneB.getParticipantsByGroup(groupB.id).first().size == 2 }
        val expenseB = daoB.getExpensesByGroupOnce(groupB.id).single()
        assertEquals(Triple("Cena", 30.0, "Comida"), Triple(expenseB.description, expenseB.amount, expenseB.category))
        assertEquals("ticket", File(expenseB.imagePath!!).readText())
        assertEquals(listOf(15.0, 15.0), phoneB.getParticipantsByGroup(groupB.id).first().map { it.amountOwed })
        waitUntil { "Nuevo gasto en Viaje" in notificationTitles() }

        val expenseA = dbA.expenseDao().getExpensesByGroupOnce(groupA).single()
        // Otro importe y otro reparto: B sustituye las partes y los dos móviles cuadran
        phoneA.updateExpense(expenseA.id, groupA, "Cena y copas", 40.0, ana.id, listOf(ana.id), expenseA.imagePath, "Comida")
        // All 40 now goes to Ana (600), so B must drop Bea's old share instead of keeping it next
        // to the new one.
        waitUntil { shares(dbB, groupB.id) == listOf("600" to 40.0) }
        assertEquals(shares(dbA, groupA), shares(dbB, groupB.id))
        assertEquals("Cena y copas", daoB.getExpensesByGroupOnce(groupB.id).single().description)
        waitUntil { "Gasto modificado en Viaje" in notificationTitles() }
        // Solo cambia el reparto
        phoneA.updateExpense(expenseA.id, groupA, "Cena y copas", 40.0, ana.id, listOf(ana.id, bea.id), expenseA.imagePath, "Comida")
        // Same amount with two participants: 40 / 2 = 20 each. A change only in participants must
        // still reach B.
        waitUntil { shares(dbB, groupB.id) == listOf("600" to 20.0, "700" to 20.0) }

        // Un gasto de B cuya subida aún no está confirmada (remoteId y syncStatus 0), como lo deja addExpense
        val beaB = daoB.getFriendsByGroupOnce(groupB.id).single { it.phoneNumber == "700" }
        // push() makes the key locally and writes nothing remote until setValue below.
        val pendingRef = FirebaseDatabase.getInstance(ExpenseRepositoryTest.REMOTE_URL).reference.child("groups/${groupB.remoteId}/expenses").push()
        val pending = daoB.insertExpense(ExpenseEntity(groupId = groupB.id, description = "Entradas", amount = 8.0, payerId = beaB.id, imagePath = ticket.absolutePath, remoteId = pendingRef.key))
        daoB.insertParticipants(listOf(ExpenseParticipantEntity(expenseId = pending, friendId = beaB.id, amountOwed = 8.0)))
        // Deleting A's expense must remove only the synced row on B and keep the pending one with
        // its 8.0 share.
        phoneA.deleteExpense(expenseA.id)
        waitUntil { daoB.getExpensesByGroupOnce(groupB.id).none { it.description == "Cena y copas" } }
        waitUntil { "Gasto eliminado en Viaje" in notificationTitles() }
        assertEquals(listOf(8.0), daoB.getParticipantsForExpense(pending).map { it.amountOwed })
        // Su subida llega con la URL del ticket antes que la confirmación: queda confirmado y un borrado remoto lo quita
        pendingRef.setValue(mapOf("description" to "Entradas", "amount" to 8.0, "payerPhone" to "700", "participantPhones" to listOf("700"), "category" to "Otros", "imageUrl" to ticket.toURI().toString()))
        // remoteImageUrl, filled from the remote snapshot, shows that the pending row has been
        // matched to its upload.
        waitUntil { daoB.getExpenseById(pending)?.remoteImageUrl != null }
        pendingRef.removeValue()
        // Once matched, the remote removal deletes the row locally too.
        waitUntil { daoB.getExpenseById(pending) == null }

        // Gastos que paga Bea, archivados por Ana: ningún "Gasto modificado" en ningún móvil
        phoneB.addExpense(groupB.id, "Taxi", 10.0, beaB.id, listOf(beaB.id))
        phoneB.addExpense(groupB.id, "Museo", 20.0, beaB.id, listOf(beaB.id))
        waitUntil { dbA.expenseDao().getExpensesByGroupOnce(groupA).size == 2 }
        // Counts edit notices before archiving, so the count at the end must equal it.
        val edits = notificationTitles().count { it == "Gasto modificado en Viaje" }
        phoneA.archiveExpensesInGroup(groupA)
        waitUntil { daoB.getExpensesByGroupOnce(groupB.id).all { it.isArchived } }

        // Una portada quitada no vuelve
        val cover = File(context.filesDir, "portada.jpg").apply { writeText("portada") }
        phoneA.updateGroup(groupA, "Viaje", "Vuelo", cover.absolutePath)
        waitUntil { daoB.getGroupById(groupB.id)?.imagePath != null }
        phoneA.updateGroup(groupA, "Viaje", "Vuelo", null)
        // Setting the cover and then clearing it must carry the null through to B as well.
        waitUntil { daoB.getGroupById(groupB.id)?.imagePath == null }
        // Otra escritura, que A recibe después de las suyas
        phoneB.addExpense(groupB.id, "Pan", 2.0, beaB.id, listOf(beaB.id))
        waitUntil { dbA.expenseDao().getExpensesByGroupOnce(groupA).size == 3 }
        val groupsNow = listOf(dbA.expenseDao().getGroupById(groupA)!!, daoB.getGroupById(groupB.id)!!)
        // Both the local path and the remote URL stay null on both phones.
        assertEquals(listOf(null to null, null to null), groupsNow.map { it.imagePath to it.remoteImageUrl })
        assertEquals(edits, notificationTitles().count { it == "Gasto modificado en Viaje" })
        // Taxi and Museo were archived by A. They are sorted because the query order is not relied
        // on.
        assertEquals(listOf("Museo", "Taxi"), dbA.expenseDao().getExpensesByGroupOnce(groupA).filter { it.isArchived }.map { it.description }.sorted())
        assertTrue(daoB.getAllGroupsOnce().none { it.name == "Secreto" })
        // A still holds both of its groups, Viaje and Secreto.
        assertEquals(2, dbA.expenseDao().getAllGroupsOnce().size)
    }
}
