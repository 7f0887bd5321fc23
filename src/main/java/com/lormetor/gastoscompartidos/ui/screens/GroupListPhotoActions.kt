/*
 * Shows a small row for a group photo, with an edit icon and a red delete icon. Tapping delete
 * clears both the newly picked image URI and the stored image path, so no photo is left in the
 * shared form state.
 */
package com.lormetor.gastoscompartidos.ui.screens

import android.net.Uri

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun GroupListPhotoActions(
    groupImageUri: MutableState<Uri?>,
    existingGroupImagePath: MutableState<String?>
) {
    Row(
        modifier = Modifier.padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This icon is decorative: it has no content description and no click handler, so screen
        // readers skip it.
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        // The lambda is remembered with no keys, so it keeps writing to the holders passed in on
        // the first composition.
        val onClick = remember {
            {
                groupImageUri.value = null
                existingGroupImagePath.value = null
            }
        }
        // Only this icon reacts to taps, and it carries the description that is read out for it.
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Eliminar foto",
            modifier = Modifier
                .size(16.dp)
                .clickable(onClick = onClick),
            tint = MaterialTheme.colorScheme.error
        )
    }
}
