package com.lormetor.gastoscompartidos

import android.app.NotificationManager
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lormetor.gastoscompartidos.ExpenseRepositoryTest.Companion.waitUntil
import com.lormetor.gastoscompartidos.data.local.AppDatabase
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
    private val phoneA = ExpenseRepository(dbA.expenseDao(), context)
    private val phoneB = ExpenseRepository(dbB.expenseDao(), context)
    private val daoB = dbB.expenseDao()

    init {
        clearRemote()
    }

    @After
    fun tearDown() {
        phoneA.stopRealtimeSync()
        phoneB.stopRealtimeSync()
        dbA.close()
        dbB.close()
    }

    private fun notificationTitles() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title") }

    @Test
    fun phoneBReceivesGroupAndFollowsItsExpenses() = runBlocking {
        val groupA = phoneA.addGroup("Viaje", "Vuelo")
        phoneA.addFriend(groupA, "Ana", "600", isAdmin = true)
        phoneA.addFriend(groupA, "Bea", "700")
        val secret = phoneA.addGroup("Secreto")
        phoneA.addFriend(secret, "Ana", "600", isAdmin = true)
        phoneA.startRealtimeSync("600")
        phoneB.startRealtimeSync("700")

        waitUntil { daoB.getAllGroupsOnce().isNotEmpty() && daoB.getFriendsByGroupOnce(daoB.getAllGroupsOnce()[0].id).size == 2 }
        val groupB = daoB.getAllGroupsOnce().single()
        assertEquals("Viaje" to "Vuelo", groupB.name to groupB.iconName)
        assertEquals(listOf("Ana" to true, "Bea" to false), daoB.getFriendsByGroupOnce(groupB.id).map { it.name to it.isAdmin })

        val (ana, bea) = dbA.expenseDao().getFriendsByGroupOnce(groupA)
        val ticket = File(context.filesDir, "cena.jpg").apply { writeText("ticket") }
        phoneA.addExpense(groupA, "Cena", 30.0, ana.id, listOf(ana.id, bea.id), ticket.absolutePath, "Comida")
        waitUntil { phoneB.getParticipantsByGroup(groupB.id).first().size == 2 }
        val expenseB = daoB.getExpensesByGroupOnce(groupB.id).single()
        assertEquals(Triple("Cena", 30.0, "Comida"), Triple(expenseB.description, expenseB.amount, expenseB.category))
        assertEquals("ticket", File(expenseB.imagePath!!).readText())
        assertEquals(listOf(15.0, 15.0), phoneB.getParticipantsByGroup(groupB.id).first().map { it.amountOwed })
        waitUntil { "Nuevo gasto en Viaje" in notificationTitles() }

        val expenseA = dbA.expenseDao().getExpensesByGroupOnce(groupA).single()
        phoneA.updateExpense(expenseA.id, groupA, "Cena y copas", 40.0, ana.id, listOf(ana.id, bea.id), expenseA.imagePath, "Comida")
        waitUntil { daoB.getExpensesByGroupOnce(groupB.id).single().amount == 40.0 }
        assertEquals("Cena y copas", daoB.getExpensesByGroupOnce(groupB.id).single().description)
        waitUntil { "Gasto modificado en Viaje" in notificationTitles() }

        phoneA.deleteExpense(expenseA.id)
        waitUntil { daoB.getExpensesByGroupOnce(groupB.id).isEmpty() }
        waitUntil { "Gasto eliminado en Viaje" in notificationTitles() }
        assertTrue(daoB.getAllGroupsOnce().none { it.name == "Secreto" })
        assertEquals(2, dbA.expenseDao().getAllGroupsOnce().size)
    }
}
