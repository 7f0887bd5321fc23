/*
 * Shared helpers for the Compose UI tests of MainActivity. They clear the shared remote database,
 * reach the activity's ViewModel and its DAO, and wait for text for up to 10 seconds. They also
 * drive the profile, group, member and gallery flows through visible labels. The flows build on
 * each other: saveProfile must run first on a fresh app, createGroup expects the group list, and
 * openGroupWithMembers expects the group to be listed. Every flow helper ends by waiting for the
 * text its action should produce, so the next step starts on a settled screen.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.lormetor.gastoscompartidos

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.firebase.database.FirebaseDatabase
import com.lormetor.gastoscompartidos.data.local.dao.ExpenseDao
import com.lormetor.gastoscompartidos.ui.ExpenseViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The rule type returned by createAndroidComposeRule<MainActivity>(), named so the extensions
 * below can attach to it.
 */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** El stand-in de Firebase vive en memoria todo el proceso: cada prueba empieza con él vacío. */
fun clearRemote() {
    // Removing the root deletes every node under that URL, so data written by one test cannot
    // reach the next.
    FirebaseDatabase.getInstance(ExpenseRepositoryTest.REMOTE_URL).reference.removeValue()
}

/**
 * ViewModelProvider scoped to the activity returns the same instance the screens use, so tests
 * read and drive the real UI state.
 */
val AppRule.viewModel: ExpenseViewModel get() = ViewModelProvider(activity)[ExpenseViewModel::class.java]

val AppRule.dao: ExpenseDao get() = viewModel.repository.expenseDao

/**
 * runBlocking lets a synchronous test body call suspend DAO methods and use their result directly.
 */
fun <T> AppRule.query(block: suspend ExpenseDao.() -> T): T = runBlocking { dao.block() }

/** Espera al texto; en una lista perezosa, la desplaza hasta él. */
fun AppRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    // Scrolling the first scrollable container toward the text throws when there is no such
    // container or the text is not there yet. runCatching swallows that, so polling continues
    // until the 10-second limit.
    runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring)) }
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
}

fun AppRule.waitForGone(text: String) = waitUntilDoesNotExist(hasText(text), 10_000)

/**
 * The defaults match the user most tests assume: Ana, phone 600.
 */
fun AppRule.saveProfile(name: String = "Ana", phone: String = "600") {
    waitForText("Empezar")
    onNodeWithText("Tu nombre").performTextInput(name)
    onNodeWithText("Tu teléfono").performTextInput(phone)
    onNodeWithText("Empezar").performClick()
    waitForText("Mis grupos")
}

/** Crea un grupo con el formulario y espera a que salga en la lista. */
fun AppRule.createGroup(name: String, icon: String? = null) {
    onNodeWithContentDescription("Nuevo grupo").performClick()
    onNodeWithText("Nombre del grupo").performTextInput(name)
    // With a null icon the form keeps its default icon. Otherwise the icon option is clicked by
    // its content description.
    icon?.let { onNodeWithContentDescription(it).performClick() }
    onNodeWithText("Crear").performClick()
    waitForText(name)
}

/** Responde al selector de la galería con una imagen PNG nueva. */
fun AppRule.pickGalleryImage(name: String): File {
    val file = File(activity.cacheDir, "$name.png")
    // An 8x8 red bitmap saved as PNG in the cache dir, so the returned Uri points to a real,
    // non-empty image file.
    val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val shadow = shadowOf(activity)
    // This takes the launch that the picker click started, so it must run right after that click.
    val request = shadow.nextStartedActivityForResult
    // Delivering RESULT_OK with the file Uri hands the image back to the waiting launcher, as if
    // the user had chosen it.
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    return file
}

/** Abre el grupo y añade sus miembros con el formulario de miembros. */
fun AppRule.openGroupWithMembers(group: String, vararg members: Pair<String, String>) {
    onNodeWithText(group).performClick()
    waitForText("Balances")
    // Each member is saved and waited for before the next one, so the member form is closed again
    // before 'Añadir miembro' is clicked.
    members.forEach { (name, phone) ->
        onNodeWithText("Añadir miembro").performClick()
        onNodeWithText("Nombre").performTextInput(name)
        onNodeWithText("Teléfono").performTextInput(phone)
        onNodeWithText("Guardar").performClick()
        waitForText(name)
    }
}
