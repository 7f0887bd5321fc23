/*
 * Holds the screen state for shared group expenses. It exposes the repository's groups plus a
 * selected group id, and derives from that id the group's friends, filtered and archived expenses,
 * balances, suggested payments and category totals as StateFlows. Changing the selection through
 * selectGroup, addGroup or deleteGroup therefore changes what every per-group flow shows. Write
 * actions launch in viewModelScope and call the repository; those that need a group return
 * silently while none is selected. The stored user name and phone feed group creation and realtime
 * sync, and onCleared stops that sync.
 */
package com.lormetor.gastoscompartidos.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lormetor.gastoscompartidos.data.local.UserPreferences
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity
import com.lormetor.gastoscompartidos.data.local.entity.GroupEntity
import com.lormetor.gastoscompartidos.data.repository.ExpenseRepository
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import kotlin.math.absoluteValue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class ExpenseViewModel(application: Application, internal val repository: ExpenseRepository) : AndroidViewModel(application) {
    private val userPreferences = UserPreferences(application)

    /**
     * These start as null until the preferences emit. WhileSubscribed(5000) keeps the upstream
     * alive for five seconds after the last collector leaves, so short gaps such as a
     * configuration change don't restart it.
     */
    val userName = userPreferences.userName.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val userPhone = userPreferences.userPhone.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Null means no group is selected. addFriend, updateFriend, addExpense, updateExpense,
     * archiveExpenses and settleDebt all return early in that state.
     */
    private val _currentGroupId = MutableStateFlow<Long?>(null)
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    val allGroups = repository.allGroups.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Collecting here keeps userPhone subscribed for the ViewModel's whole life, so
     * userPhone.value stays current for syncGroups and addGroup.
     */
    init {
        viewModelScope.launch {
            userPhone.collect(PhoneSyncCollector(this@ExpenseViewModel))
        }
    }

    fun syncGroups() {
        // Does nothing until a phone number has been stored.
        userPhone.value?.let { phone ->
            repository.startRealtimeSync(phone)
        }
    }

    val currentGroup = combine(allGroups, _currentGroupId) { groups, id ->
        CurrentGroupFinder().find(groups, id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun saveUserProfile(name: String, phone: String) {
        viewModelScope.launch {
            userPreferences.saveUser(name, phone)
            // Al guardar el perfil, aseguramos que la sincronización esté activa
            repository.startRealtimeSync(phone)
        }
    }

    fun selectGroup(groupId: Long) { _currentGroupId.value = groupId }
    
    fun addGroup(name: String, iconName: String = "Otros", localImagePath: String? = null) {
        viewModelScope.launch {
            val groupId = repository.addGroup(name, iconName, localImagePath)
            // userName.value is null if no one has collected userName yet. In that case the group
            // is created without adding the user as its admin member.
            val myName = userName.value
            val myPhone = userPhone.value
            if (myName != null) {
                repository.addFriend(groupId, myName, myPhone, isAdmin = true)
            }
            // Selects the new group only when nothing is selected, so creating a group never moves
            // the user away from the one being viewed.
            if (_currentGroupId.value == null) _currentGroupId.value = groupId
        }
    }

    fun updateGroup(id: Long, name: String, iconName: String, localImagePath: String? = null) {
        viewModelScope.launch {
            repository.updateGroup(id, name, iconName, localImagePath)
        }
    }

    fun deleteGroup(groupId: Long) {
        viewModelScope.launch {
            repository.deleteGroup(groupId)
            if (_currentGroupId.value == groupId) {
                // The cached list may still hold the deleted group at this point, which is why its
                // id is filtered out. This falls back to null when no other group remains.
                _currentGroupId.value = allGroups.value.firstOrNull { it.id != groupId }?.id
            }
        }
    }

    /**
     * transformLatest drops the previous group's query whenever the selection changes.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val allFriends = _currentGroupId.transformLatest { GroupFriendsLatest(this@ExpenseViewModel).collect(this, it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * ALL is the default, so every expense is shown until a filter is chosen.
     */
    private val _dateFilter = MutableStateFlow(DateFilter.ALL)
    val dateFilter: StateFlow<DateFilter> = _dateFilter.asStateFlow()

    fun setDateFilter(filter: DateFilter) { _dateFilter.value = filter }

    @OptIn(ExperimentalCoroutinesApi::class)
    val filteredExpenses = combine(
        _currentGroupId.transformLatest { GroupExpensesLatest(this@ExpenseViewModel).collect(this, it) },
        _dateFilter
    ) { expenses, filter ->
        when (filter) {
            DateFilter.ALL -> expenses
            // Each filter compares a timestamp with the device's current date in the default time
            // zone.
            DateFilter.TODAY -> expenses.filter { isToday(it.timestamp) }
            DateFilter.THIS_WEEK -> expenses.filter { isThisWeek(it.timestamp) }
            DateFilter.THIS_MONTH -> expenses.filter { isThisMonth(it.timestamp) }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val archivedExpenses = _currentGroupId.transformLatest { GroupArchivedExpensesLatest(this@ExpenseViewModel).collect(this, it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private fun isToday(timestamp: Long): Boolean {
        // Today's day and year are read before the same Calendar is moved to the timestamp. The
        // year check matters: the same day of the year in a previous year does not count.
        val cal = Calendar.getInstance()
        val today = cal.get(Calendar.DAY_OF_YEAR)
        val year = cal.get(Calendar.YEAR)
        cal.timeInMillis = timestamp
        return cal.get(Calendar.DAY_OF_YEAR) == today && cal.get(Calendar.YEAR) == year
    }

    private fun isThisWeek(timestamp: Long): Boolean {
        val cal = Calendar.getInstance()
        // Week numbers follow the default locale's first day of the week.
        val week = cal.get(Calendar.WEEK_OF_YEAR)
        val year = cal.get(Calendar.YEAR)
        cal.timeInMillis = timestamp
        return cal.get(Calendar.WEEK_OF_YEAR) == week && cal.get(Calendar.YEAR) == year
    }

    private fun isThisMonth(timestamp: Long): Boolean {
        val cal = Calendar.getInstance()
        // Calendar.MONTH is zero-based, but only equality is tested, so that doesn't affect the
        // result.
        val month = cal.get(Calendar.MONTH)
        val year = cal.get(Calendar.YEAR)
        cal.timeInMillis = timestamp
        return cal.get(Calendar.MONTH) == month && cal.get(Calendar.YEAR) == year
    }

    /**
     * Recomputes whenever the selected group's friends, participants or balance expenses emit.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val balances = combine(
        allFriends,
        _currentGroupId.transformLatest { GroupParticipantsLatest(this@ExpenseViewModel).collect(this, it) },
        _currentGroupId.transformLatest { GroupBalanceExpensesLatest(this@ExpenseViewModel).collect(this, it) }
    ) { friends, participants, expenses ->
        // A positive result means the group owes this friend, and a negative one means the
        // friend owes. For example, paying 30.0 and owing a 10.0 share gives +20.0. Settlements
        // are stored as expenses ("Pago: ..."), so they count here too.
        BalancesCombiner().combine(friends, expenses, participants)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun addFriend(name: String, phoneNumber: String? = null) {
        val groupId = _currentGroupId.value ?: return
        viewModelScope.launch { repository.addFriend(groupId, name, phoneNumber) }
    }
    
    fun updateFriend(id: Long, name: String, phoneNumber: String? = null) {
        val groupId = _currentGroupId.value ?: return
        // The member keeps the admin role it had
        val isAdmin = allFriends.value.find { it.id == id }?.isAdmin ?: false
        viewModelScope.launch { repository.updateFriend(id, groupId, name, phoneNumber, isAdmin) }
    }
    
    fun deleteFriend(id: Long) { 
        viewModelScope.launch { repository.deleteFriend(id) }
    }

    /**
     * Runs on the caller's thread, decoding the whole image and writing it to app-private storage.
     * It returns the file's absolute path, or null when the stream can't be opened, the data is
     * not a decodable image, or any exception is thrown.
     */
    fun saveImageLocally(context: Context, uri: Uri): String? {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
            val bitmap = inputStream?.use { BitmapFactory.decodeStream(it) }
            
            if (bitmap == null) return null

            // The millisecond timestamp gives each saved image its own file name.
            val filename = "ticket_${System.currentTimeMillis()}.jpg"
            val imageCoverFile = File(context.filesDir, filename)
            
            val outStream = FileOutputStream(imageCoverFile)
            outStream.use {
                // Re-encodes the image as JPEG at quality 70, whatever format the source had.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream)
                outStream.flush()
            }

            imageCoverFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun addExpense(
        description: String, 
        amount: Double, 
        payerId: Long, 
        participantIds: List<Long>, 
        imagePath: String? = null,
        category: String = "Otros",
        onComplete: () -> Unit
    ) {
        val groupId = _currentGroupId.value ?: return
        viewModelScope.launch {
            // isLoading stays true for the whole repository call. onComplete runs only after that
            // call returns.
            _isLoading.value = true
            repository.addExpense(groupId, description, amount, payerId, participantIds, imagePath, category)
            _isLoading.value = false
            onComplete()
        }
    }

    fun updateExpense(
        id: Long,
        description: String, 
        amount: Double, 
        payerId: Long, 
        participantIds: List<Long>, 
        imagePath: String? = null,
        category: String = "Otros",
        onComplete: () -> Unit
    ) {
        // The expense is written against the currently selected group, not necessarily the group
        // it was first saved in.
        val groupId = _currentGroupId.value ?: return
        viewModelScope.launch {
            _isLoading.value = true
            repository.updateExpense(id, groupId, description, amount, payerId, participantIds, imagePath, category)
            _isLoading.value = false
            onComplete()
        }
    }

    fun deleteExpense(id: Long) { 
        viewModelScope.launch {
            repository.deleteExpense(id) 
        }
    }
    
    fun archiveExpenses() {
        val groupId = _currentGroupId.value ?: return
        viewModelScope.launch { 
            _isLoading.value = true
            // isLoading wraps the archive so the UI can show progress. The archived expenses then
            // appear through archivedExpenses.
            repository.archiveExpensesInGroup(groupId) 
            _isLoading.value = false
        }
    }

    /**
     * allFriends is ignored in the lambda; it only makes the suggestions recompute whenever the
     * friend list emits.
     */
    val suggestedTransactions = balances.combine(allFriends) { b, _ ->
        calculateTransactions(b)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Category totals follow the active date filter and leave out settlements ("Pago: ...").
     */
    val expensesByCategory = ExpenseTotalsFlow(filteredExpenses).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    // Greedy settlement: pairs debtors with creditors until balances are near zero
    private fun calculateTransactions(balances: List<Balance>): List<Transaction> {
        // Balances within 0.01 of zero count as settled. Debtors are stored as positive amounts so
        // they can be compared with creditors directly.
        val debtors = balances.filter { it.amount < -0.01 }.map { it.copy(amount = it.amount.absoluteValue) }.toMutableList()
        val creditors = balances.filter { it.amount > 0.01 }.toMutableList()
        val transactions = mutableListOf<Transaction>()
        var i = 0; var j = 0
        // Each pass pays min(debtor, creditor), which brings at least one side to zero and
        // advances its index, so the loop always ends. Example: A −30, B +20, C +10 gives A→B 20
        // and then A→C 10.
        while (i < debtors.size && j < creditors.size) {
            val debtor = debtors[i]; val creditor = creditors[j]
            val amount = minOf(debtor.amount, creditor.amount)
            transactions.add(Transaction(debtor.friend, creditor.friend, amount))
            debtors[i] = debtor.copy(amount = debtor.amount - amount)
            creditors[j] = creditor.copy(amount = creditor.amount - amount)
            // Both indices can advance in the same pass when the two amounts match.
            if (debtors[i].amount < 0.01) i++
            if (creditors[j].amount < 0.01) j++
        }
        return transactions
    }

    // Al cerrarse el ViewModel deja de escuchar Firebase; un nuevo arranque vuelve a empezar
    override fun onCleared() {
        repository.stopRealtimeSync()
    }

    /**
     * Records the payment as a "Pago" expense paid by from, with to as the only participant, using
     * the default image path and category.
     */
    fun settleDebt(from: FriendEntity, to: FriendEntity, amount: Double) {
        val groupId = _currentGroupId.value ?: return
        viewModelScope.launch {
            repository.addExpense(groupId, "Pago: ${from.name} -> ${to.name}", amount, from.id, listOf(to.id))
        }
    }
}
