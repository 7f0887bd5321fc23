/*
 * Checks the group detail screen on group Viaje with members Ana, Luis and Eva. It covers the
 * category summary, balances and the date filter, settling a debt, archiving, editing and deleting
 * members and expenses, and the full-screen ticket viewer. Setup goes through the UI, then loads
 * the three FriendEntity rows so tests can add expenses through the ViewModel's addExpense instead
 * of the form. Assertions read the screen text, the ViewModel's StateFlows (balances,
 * filteredExpenses, expensesByCategory, archivedExpenses) and the DAO.
 */
package com.lormetor.gastoscompartidos

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.geometry.Offset
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Filled in setUp in DAO order, with the profile user as the first row.
     */
    private lateinit var ana: FriendEntity
    private lateinit var luis: FriendEntity
    private lateinit var eva: FriendEntity

    @Before
    fun setUp() {
        clearRemote()
        rule.saveProfile("Ana", "600")
        rule.createGroup("Viaje")
        rule.openGroupWithMembers("Viaje", "Luis" to "700", "Eva" to "800")
        val groupId = rule.viewModel.currentGroup.value!!.id
        // Waits until all three member rows can be read before taking them by index.
        rule.waitUntil(10_000) { rule.query { getFriendsByGroupOnce(groupId) }.size == 3 }
        val friends = rule.query { getFriendsByGroupOnce(groupId) }
        ana = friends[0]; luis = friends[1]; eva = friends[2]
    }

    private fun addExpense(description: String, amount: Double, payer: FriendEntity, vararg participants: FriendEntity, category: String = "Otros", image: String? = null) {
        // Runs on the UI thread with an empty completion callback. Waiting for the description
        // confirms the new row is shown.
        rule.runOnUiThread { rule.viewModel.addExpense(description, amount, payer.id, participants.map { it.id }, image, category) {} }
        rule.waitForText(description)
    }

    /**
     * single fails if the friend has no balance entry or more than one.
     */
    private fun balanceOf(friend: FriendEntity) = rule.viewModel.balances.value.single { it.friend.id == friend.id }.amount

    @Test
    fun summaryBalancesAndDateFilter() {
        // Cena is 30 split three ways, paid by Ana. Taxi is 60 split between Ana and Luis, paid by
        // Luis. That gives Ana 20 - 30 = -10, Luis -10 + 30 = 20 and Eva -10: one 'Le deben
        // €20.00', two 'Debe €10.00', and a total of 90.
        addExpense("Cena", 30.0, ana, ana, luis, eva, category = "Comida")
        addExpense("Taxi al hotel", 60.0, luis, ana, luis, category = "Taxi")
        rule.waitForText("€90.00")
        rule.onNodeWithText("Comida").assertExists()
        rule.onNodeWithText("Taxi").assertExists()
        rule.waitForText("Le deben €20.00")
        assertEquals(2, rule.onAllNodesWithText("Debe €10.00").fetchSemanticsNodes().size)
        rule.onNodeWithText("Ana (Tú)").assertExists()

        val taxi = rule.query { getExpensesByGroupOnce(ana.groupId) }.single { it.description == "Taxi al hotel" }
        // 40 days is 3,456,000,000 ms, which is more than Int can hold, hence 40L. The update goes
        // straight to the DAO, and the screen follows it.
        rule.query { updateExpense(taxi.copy(timestamp = System.currentTimeMillis() - 40L * 24 * 3600 * 1000)) }
        rule.onNodeWithContentDescription("Filtrar por fecha").performClick()
        rule.onNodeWithText("Hoy").performClick()
        rule.waitForGone("Taxi al hotel")
        rule.waitForText("Total gastado del grupo (Hoy)")
        // Under 'Hoy' only Cena is left, so the category totals shrink to Comida 30.
        assertEquals(listOf("Cena"), rule.viewModel.filteredExpenses.value.map { it.description })
        assertEquals(mapOf("Comida" to 30.0), rule.viewModel.expensesByCategory.value)
    }

    @Test
    fun confirmedPaymentBecomesAnExpenseAndZeroesBalances() {
        // Cena is 30 split between Ana and Luis, paid by Ana, so Luis owes Ana 15. That is the
        // only suggested payment.
        addExpense("Cena", 30.0, ana, ana, luis)
        rule.onNodeWithContentDescription("Saldar deudas").performClick()
        rule.waitForText("Luis paga a Ana")
        rule.onNodeWithText("Luis paga a Ana").performClick()
        rule.onNodeWithText("Saldar deuda").assertExists()
        rule.onNodeWithText("Confirmar pago").performClick()
        rule.waitForGone("Luis paga a Ana")
        // The confirmed payment is stored as a 15 expense paid by Luis, which brings his -15 and
        // Ana's +15 back to 0.
        val payment = rule.query { getExpensesByGroupOnce(ana.groupId) }.single { it.description.startsWith("Pago:") }
        assertEquals(Triple("Pago: Luis -> Ana", 15.0, luis.id), Triple(payment.description, payment.amount, payment.payerId))
        assertEquals(listOf(0.0, 0.0, 0.0), listOf(balanceOf(ana), balanceOf(luis), balanceOf(eva)))
        // Los pagos no cuentan como gasto de ninguna categoría
        assertEquals(mapOf("Otros" to 30.0), rule.viewModel.expensesByCategory.value)
    }

    @Test
    fun archivingEmptiesBalancesAndFillsTheArchivedList() {
        addExpense("Cena", 30.0, ana, ana, luis, eva)
        rule.waitForText("Le deben €20.00")
        rule.onNodeWithContentDescription("Archivar gastos").performClick()
        rule.onNodeWithText("Archivar gastos").performClick()
        // After archiving, the expense leaves filteredExpenses, moves to archivedExpenses and no
        // longer counts toward balances.
        rule.waitForText("Gastos archivados")
        rule.waitForGone("Le deben €20.00")
        assertTrue(rule.viewModel.filteredExpenses.value.isEmpty())
        assertEquals(listOf("Cena"), rule.viewModel.archivedExpenses.value.map { it.description })
        assertEquals(listOf(0.0, 0.0, 0.0), listOf(balanceOf(ana), balanceOf(luis), balanceOf(eva)))
    }

    @Test
    fun editAndDeleteMembersAndDeleteExpenses() {
        addExpense("Cena", 30.0, ana, ana, luis)
        rule.onAllNodesWithContentDescription("Eliminar")[0].performClick()
        rule.onNodeWithText("Eliminar gasto").assertExists()
        rule.onNodeWithText("Eliminar").performClick()
        rule.waitForGone("Cena")
        assertTrue(rule.query { getExpensesByGroupOnce(ana.groupId) }.isEmpty())

        rule.onAllNodesWithContentDescription("Editar")[1].performClick()
        rule.waitForText("Editar miembro")
        rule.onNodeWithText("Nombre").performTextClearance()
        rule.onNodeWithText("Nombre").performTextInput("Luis M")
        rule.onNodeWithText("Guardar").performClick()
        rule.waitForText("Luis M")

        rule.onAllNodesWithContentDescription("Eliminar")[1].performClick()
        rule.onNodeWithText("Eliminar miembro").assertExists()
        rule.onNodeWithText("Eliminar").performClick()
        rule.waitForGone("Eva")
        // Eva is gone, Luis keeps his new name and Ana stays the only admin.
        assertEquals(listOf("Ana" to true, "Luis M" to false), rule.query { getFriendsByGroupOnce(ana.groupId) }.map { it.name to it.isAdmin })
    }

    @Test
    fun ticketOpensFullScreenWithZoomAndReset() {
        // Any existing file serves as the ticket path here. The test checks the viewer's controls,
        // not the picture.
        val ticket = File(rule.activity.filesDir, "ticket.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        addExpense("Cena", 30.0, ana, ana, image = ticket.absolutePath)
        rule.onNodeWithContentDescription("Ver ticket").performClick()
        rule.onNodeWithText("Ticket").assertExists()
        rule.onAllNodesWithContentDescription("Ticket")[0].performTouchInput {
            // Two fingers start 20 px apart and spread to 200 px, a zoom-in gesture that
            // 'Restablecer zoom' then undoes.
            pinch(center - Offset(10f, 0f), center - Offset(100f, 0f), center + Offset(10f, 0f), center + Offset(100f, 0f))
        }
        rule.onNodeWithText("Restablecer zoom").performClick()
        rule.onAllNodesWithContentDescription("Volver")[1].performClick()
        // Closing the viewer removes its reset button, which this wait confirms.
        rule.waitForGone("Restablecer zoom")
    }
}
