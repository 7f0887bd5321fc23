package com.lormetor.gastoscompartidos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lormetor.gastoscompartidos.R
import com.lormetor.gastoscompartidos.ui.ExpenseViewModel

/** Formulario de un miembro nuevo o, con friendId, de uno existente. */
@Composable
fun AddFriendScreen(viewModel: ExpenseViewModel, friendId: Long?, onBack: () -> Unit) {
    val friends by viewModel.allFriends.collectAsState()
    val friend = friends.firstOrNull { it.id == friendId }
    var name by remember(friend) { mutableStateOf(friend?.name ?: "") }
    var phone by remember(friend) { mutableStateOf(friend?.phoneNumber ?: "") }
    Scaffold(
        topBar = { BackTopBar(stringResource(if (friendId == null) R.string.add_friend else R.string.edit_friend), onBack) }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(stringResource(R.string.friend_name_label)) }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                label = { Text(stringResource(R.string.phone_label)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            // Un nombre en blanco no se guarda
            Button(enabled = name.isNotBlank(), modifier = Modifier.fillMaxWidth(), onClick = {
                val phoneNumber = phone.trim().ifEmpty { null }
                if (friendId == null) viewModel.addFriend(name.trim(), phoneNumber) else viewModel.updateFriend(friendId, name.trim(), phoneNumber)
                onBack()
            }) { Text(stringResource(R.string.btn_save)) }
        }
    }
}
