/*
 * Runs MainActivity from a cleared remote database through profile setup, the group list and the
 * help dialog. It checks that Empezar with empty fields stays on the profile screen and that the
 * saved name and phone reach the ViewModel. It also checks that a group gets the chosen icon or a
 * picked cover, that the profile user joins each new group as its admin, and that editing one
 * group leaves another group's cover alone. The remaining cases: deleting a group removes its
 * members, a blank name creates nothing, and the help dialog closes on Entendido. screenshot
 * renders the window to a PNG.
 */
package com.lormetor.gastoscompartidos

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() = clearRemote()

    @Test
    fun firstStartSavesProfileAndShowsGroupList() {
        rule.waitForText("Configura tu perfil")
        // Clicking with both fields empty must leave the profile screen in place.
        rule.onNodeWithText("Empezar").performClick()
        rule.onNodeWithText("Configura tu perfil").assertExists()
        rule.saveProfile("Ana", "600")
        rule.waitForText("Aún no tienes grupos")
        assertEquals("Ana" to "600", rule.viewModel.userName.value to rule.viewModel.userPhone.value)
        // The path is relative, so the target directory must already exist under the working
        // directory.
        screenshot("target/first-screen.png")
    }

    @Test
    fun createGroupsWithIconAndPictureThenOpenOne() {
        rule.saveProfile()
        // The icon is picked by its content description, Alojamiento.
        rule.createGroup("Viaje", icon = "Alojamiento")
        rule.onNodeWithContentDescription("Nuevo grupo").performClick()
        rule.onNodeWithText("Nombre del grupo").performTextInput("Piso")
        rule.onNodeWithText("Elegir imagen").performClick()
        rule.pickGalleryImage("portada")
        // Waiting for 'Eliminar foto' makes sure Crear is pressed only after the picked image has
        // reached the form.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Eliminar foto").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Crear").performClick()
        rule.waitForText("Piso")

        val groups = rule.query { getAllGroupsOnce() }
        // Groups come back in creation order. A group created without choosing an icon gets Otros.
        assertEquals(listOf("Viaje" to "Alojamiento", "Piso" to "Otros"), groups.map { it.name to it.iconName })
        assertTrue(File(groups[1].imagePath!!).exists())
        // single: the profile user is the only member of a new group, and is stored with isAdmin
        // set.
        val me = rule.query { getFriendsByGroupOnce(groups[0].id) }.single()
        assertEquals(Triple("Ana", "600", true), Triple(me.name, me.phoneNumber, me.isAdmin))

        // Editar otro grupo no le pone la portada elegida para Piso
        rule.onAllNodesWithContentDescription("Editar")[0].performClick()
        rule.onNodeWithText("Nombre del grupo").performTextClearance()
        rule.onNodeWithText("Nombre del grupo").performTextInput("Viaje a Roma")
        rule.onNodeWithText("Guardar").performClick()
        rule.waitForText("Viaje a Roma")
        assertEquals(null, rule.query { getGroupById(groups[0].id) }?.imagePath)

        rule.onNodeWithText("Viaje a Roma").performClick()
        rule.waitForText("Gastos recientes")
        rule.onNodeWithText("Viaje a Roma").assertExists()
    }

    @Test
    fun editRenamesAndDeleteRemovesAGroup() {
        rule.saveProfile()
        rule.createGroup("Viaje")
        rule.createGroup("Piso")
        // Index 0 is Viaje, the first group in the list.
        rule.onAllNodesWithContentDescription("Editar")[0].performClick()
        rule.waitForText("Editar grupo")
        rule.onNodeWithText("Nombre del grupo").performTextClearance()
        rule.onNodeWithText("Nombre del grupo").performTextInput("Viaje a Roma")
        rule.onNodeWithText("Guardar").performClick()
        rule.waitForText("Viaje a Roma")

        val piso = rule.query { getAllGroupsOnce() }.single { it.name == "Piso" }
        // Index 1 is Piso, the second group in the list.
        rule.onAllNodesWithContentDescription("Eliminar")[1].performClick()
        rule.onNodeWithText("Eliminar grupo").assertExists()
        rule.onNodeWithText("Eliminar").performClick()
        rule.waitForGone("Piso")
        assertEquals(listOf("Viaje a Roma"), rule.query { getAllGroupsOnce() }.map { it.name })
        // Sus miembros se borran con el grupo
        assertTrue(rule.query { getFriendsByGroupOnce(piso.id) }.isEmpty())
    }

    @Test
    fun blankGroupNameCreatesNothing() {
        rule.saveProfile()
        rule.onNodeWithContentDescription("Nuevo grupo").performClick()
        // A name made only of spaces counts as blank, so Crear must save nothing.
        rule.onNodeWithText("Nombre del grupo").performTextInput("   ")
        rule.onNodeWithText("Crear").performClick()
        rule.waitForIdle()
        assertTrue(rule.query { getAllGroupsOnce() }.isEmpty())
    }

    @Test
    fun helpShowsTheStepsUntilUnderstood() {
        rule.saveProfile()
        rule.onNodeWithContentDescription("Cómo usar la app").performClick()
        // A substring match, because the step text is part of a longer line.
        rule.waitForText("Archiva los gastos", substring = true)
        rule.onNodeWithText("Entendido").performClick()
        rule.waitForGone("Cómo usar la app")
    }

    /**
     * Draws the decor view into a bitmap of its current size and writes it as a PNG. This needs a
     * laid-out window, because createBitmap rejects a zero width or height.
     */
    private fun screenshot(path: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertNotNull(bitmap)
    }
}
