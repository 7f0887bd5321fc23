/*
 * Renders a text button that drops any group being edited, along with its picked and stored
 * images, so the shared form state goes back to creating a new group.
 */
package com.lormetor.gastoscompartidos.ui.screens

import android.net.Uri

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lormetor.gastoscompartidos.data.local.entity.GroupEntity

@Composable
internal fun GroupListClearEditButton(
    groupToEdit: MutableState<GroupEntity?>,
    groupImageUri: MutableState<Uri?>,
    existingGroupImagePath: MutableState<String?>
) {
    // The lambda is remembered with no keys, so it keeps writing to the state holders passed in on
    // the first composition.
    val onClick = remember {
        {
            groupToEdit.value = null
            groupImageUri.value = null
            existingGroupImagePath.value = null
        }
    }
    TextButton(onClick = onClick) {
        Text("Crear un grupo nuevo desde cero")
    }
}
