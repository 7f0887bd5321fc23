/*
 * Drives the add and edit expense form end to end on group Viaje. Its members, Ana (the profile
 * user), Luis and Eva, are set up before each test. The tests check what the form writes, read
 * back through the DAO, and the balances the ViewModel derives from it. The cases are an even
 * three-way split later edited in amount and participants, a gallery ticket saved with the
 * expense, and a non-numeric amount that leaves the save button disabled.
 */
package com.lormetor.gastoscompartidos

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Robolectric use real Android graphics, so bitmaps and Compose drawing
 * behave as they do on a device.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExpenseFormTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        clearRemote()
        rule.saveProfile("Ana", "600")
        rule.createGroup("Viaje")
        rule.openGroupWithMembers("Viaje", "Luis" to "700", "Eva" to "800")
    }

    /**
     * Leaves the form open with description and amount filled in. The caller picks a category or
     * participants and then calls save.
     */
    private fun openForm(description: String, amount: String) {
        rule.onNodeWithContentDescription("Añadir gasto").performClick()
        rule.waitForText("¿En qué se ha gastado?")
        rule.onNodeWithText("Descripción").performTextInput(description)
        rule.onNodeWithText("Importe").performTextInput(amount)
    }

    private fun save() {
        // The wait also scrolls the button into view when the form sits in a lazy list.
        rule.waitForText("Guardar gasto")
        rule.onNodeWithText("Guardar gasto").performClick()
        rule.waitForText("Balances")
    }

    /**
     * Keeps the ViewModel's order, so the assertions also fix the member order: Ana, Luis, Eva.
     */
    private fun balances() = rule.viewModel.balances.value.map { it.friend.name to it.amount }

    @Test
    fun addThenEditAnExpenseAndItsSplit() {
        openForm("Cena", "30")
        // Only the category changes here. The split stays on all three members, so Ana paying 30
        // is owed 30 - 10 = 20, and Luis and Eva owe 10 each.
        rule.onNodeWithText("Alquiler").performClick()
        save()
        rule.waitForText("Le deben €20.00")
        val expense = rule.query { getExpensesByGroupOnce(rule.viewModel.currentGroup.value!!.id) }.single()
        assertEquals(Triple("Cena", 30.0, "Alquiler"), Triple(expense.description, expense.amount, expense.category))
        // El icono de la categoría en la fila del gasto y en su total
        rule.onAllNodesWithContentDescription("Alquiler").assertCountEquals(2)
        assertEquals(listOf("Ana" to 20.0, "Luis" to -10.0, "Eva" to -10.0), balances())

        rule.onAllNodesWithContentDescription("Editar")[0].performClick()
        rule.waitForText("Editar gasto")
        rule.waitForText("30.0")
        rule.onNodeWithText("Importe").performTextClearance()
        rule.onNodeWithText("Importe").performTextInput("60")
        rule.waitForText("Guardar gasto")
        // Clicking the last 'Eva' node removes her from the split. Then 60 split between Ana and
        // Luis is 30 each, so Ana is owed 30, Luis owes 30 and Eva is at 0.
        rule.onAllNodesWithText("Eva").onLast().performClick()
        save()
        rule.waitForText("Le deben €30.00")
        assertEquals(listOf("Ana" to 30.0, "Luis" to -30.0, "Eva" to 0.0), balances())
        val shares = rule.query { getParticipantsByGroup(expense.groupId).first() }
        // The stored shares are rebuilt for the two remaining participants, 30 each, so no share
        // is left for Eva.
        assertEquals(listOf(30.0, 30.0), shares.map { it.amountOwed })
    }

    @Test
    fun galleryTicketIsKeptAndShown() {
        openForm("Taxi", "12")
        rule.onNodeWithText("Adjuntar ticket").performClick()
        rule.onNodeWithText("Galería").performClick()
        rule.pickGalleryImage("ticket")
        rule.waitForText("Cambiar")
        save()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Ver ticket").fetchSemanticsNodes().isNotEmpty() }
        val expense = rule.query { getExpensesByGroupOnce(rule.viewModel.currentGroup.value!!.id) }.single()
        // imagePath must be set and point to a readable, non-empty file.
        assertTrue(File(expense.imagePath!!).length() > 0)
    }

    @Test
    fun amountThatIsNotANumberSavesNothing() {
        openForm("Cena", "abc")
        rule.waitForText("Guardar gasto")
        // The click is sent anyway. The empty list after waitForIdle confirms that it saved
        // nothing.
        rule.onNodeWithText("Guardar gasto").assertIsNotEnabled().performClick()
        rule.waitForIdle()
        assertTrue(rule.query { getExpensesByGroupOnce(rule.viewModel.currentGroup.value!!.id) }.isEmpty())
    }
}
