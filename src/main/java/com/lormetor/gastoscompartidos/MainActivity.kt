package com.lormetor.gastoscompartidos

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.room.Room
import com.lormetor.gastoscompartidos.data.local.AppDatabase
import com.lormetor.gastoscompartidos.data.repository.ExpenseRepository
import com.lormetor.gastoscompartidos.ui.ExpenseViewModel
import com.lormetor.gastoscompartidos.ui.ExpenseViewModelFactory
import com.lormetor.gastoscompartidos.ui.screens.AddExpenseScreen
import com.lormetor.gastoscompartidos.ui.screens.AddFriendScreen
import com.lormetor.gastoscompartidos.ui.screens.GroupListScreen
import com.lormetor.gastoscompartidos.ui.screens.GroupScreen
import com.lormetor.gastoscompartidos.ui.screens.SettleDebtsScreen
import com.lormetor.gastoscompartidos.ui.screens.SetupScreen
import com.lormetor.gastoscompartidos.ui.theme.GastosCompartidosTheme

class MainActivity : ComponentActivity() {
    // La fábrica solo se usa cuando aún no existe el ViewModel (no al girar la pantalla)
    private val viewModel: ExpenseViewModel by viewModels {
        val database = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "gastos_compartidos.db").build()
        ExpenseViewModelFactory(application, ExpenseRepository(database.expenseDao(), applicationContext))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent {
            GastosCompartidosTheme {
                GastosCompartidosApp(viewModel)
            }
        }
    }
}

/** Pantallas de la app; la lista de grupos es la de partida. */
private sealed interface Route {
    data object Groups : Route
    data object Group : Route
    data class Expense(val id: Long?) : Route
    data class Friend(val id: Long?) : Route
    data object Settle : Route
}

@Composable
private fun GastosCompartidosApp(viewModel: ExpenseViewModel) {
    val userName by viewModel.userName.collectAsState()
    if (userName == null) {
        SetupScreen(onSave = viewModel::saveUserProfile)
        return
    }
    var route by remember { mutableStateOf<Route>(Route.Groups) }
    val toGroup = { route = Route.Group }
    BackHandler(enabled = route != Route.Groups) {
        route = if (route == Route.Group) Route.Groups else Route.Group
    }
    when (val current = route) {
        Route.Groups -> GroupListScreen(viewModel, onNavigateToGroup = { toGroup() })
        Route.Group -> GroupScreen(
            viewModel,
            onBack = { route = Route.Groups },
            onNavigateToAddExpense = { route = Route.Expense(it) },
            onNavigateToAddFriend = { route = Route.Friend(it?.toLong()) },
            onNavigateToSettle = { route = Route.Settle }
        )
        is Route.Expense -> AddExpenseScreen(viewModel, current.id, onBack = toGroup)
        is Route.Friend -> AddFriendScreen(viewModel, current.id, onBack = toGroup)
        Route.Settle -> SettleDebtsScreen(viewModel, onBack = toGroup)
    }
}
