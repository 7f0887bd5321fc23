/*
 * Shows a full-width outlined text field for the expense description, bound to a caller-owned
 * MutableState<String> in the same way as the amount field.
 */
package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lormetor.gastoscompartidos.R

@Composable
fun LazyItemScope.AddExpenseDescriptionItem(description: MutableState<String>) {
    // Every change is stored as typed, including an empty string, with no trimming or length
    // limit. No keyboard type is set, so the default text keyboard appears.
    OutlinedTextField(
        value = description.value,
        onValueChange = { description.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = stringResource(id = R.string.description)) },
        leadingIcon = {
            Icon(imageVector = Icons.Filled.List, contentDescription = null)
        },
        shape = RoundedCornerShape(12.dp)
    )
}
