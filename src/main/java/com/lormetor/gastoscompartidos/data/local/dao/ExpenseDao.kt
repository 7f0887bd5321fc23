package com.lormetor.gastoscompartidos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseParticipantEntity
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity
import com.lormetor.gastoscompartidos.data.local.entity.GroupEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ExpenseDao {
    // ─── GRUPOS ───
    @Query("SELECT * FROM groups ORDER BY id")
    fun getAllGroups(): Flow<List<GroupEntity>>

    @Query("SELECT * FROM groups")
    suspend fun getAllGroupsOnce(): List<GroupEntity>

    @Query("SELECT * FROM groups WHERE id = :id")
    suspend fun getGroupById(id: Long): GroupEntity?

    @Insert
    suspend fun insertGroup(group: GroupEntity): Long

    @Update
    suspend fun updateGroup(group: GroupEntity)

    // Miembros, gastos y participaciones se borran en cascada
    @Query("DELETE FROM groups WHERE id = :groupId")
    suspend fun deleteGroup(groupId: Long)

    // ─── MIEMBROS ───
    @Query("SELECT * FROM friends WHERE groupId = :groupId ORDER BY id")
    fun getFriendsByGroup(groupId: Long): Flow<List<FriendEntity>>

    @Query("SELECT * FROM friends WHERE groupId = :groupId ORDER BY id")
    suspend fun getFriendsByGroupOnce(groupId: Long): List<FriendEntity>

    @Query("SELECT * FROM friends WHERE id = :id")
    suspend fun getFriendById(id: Long): FriendEntity?

    @Insert
    suspend fun insertFriend(friend: FriendEntity): Long

    @Update
    suspend fun updateFriend(friend: FriendEntity)

    @Query("DELETE FROM friends WHERE id = :id")
    suspend fun deleteFriend(id: Long)

    // ─── GASTOS ───
    @Query("SELECT * FROM expenses WHERE groupId = :groupId AND isArchived = 0 ORDER BY timestamp DESC")
    fun getExpensesByGroup(groupId: Long): Flow<List<ExpenseEntity>>

    @Query("SELECT * FROM expenses WHERE groupId = :groupId AND isArchived = 1 ORDER BY timestamp DESC")
    fun getArchivedExpensesByGroup(groupId: Long): Flow<List<ExpenseEntity>>

    // Incluye los archivados: la sincronización los compara con los remotos
    @Query("SELECT * FROM expenses WHERE groupId = :groupId")
    suspend fun getExpensesByGroupOnce(groupId: Long): List<ExpenseEntity>

    @Query("SELECT * FROM expenses WHERE id = :id")
    suspend fun getExpenseById(id: Long): ExpenseEntity?

    @Insert
    suspend fun insertExpense(expense: ExpenseEntity): Long

    @Update
    suspend fun updateExpense(expense: ExpenseEntity)

    @Query("DELETE FROM expenses WHERE id = :id")
    suspend fun deleteExpense(id: Long)

    @Query("UPDATE expenses SET isArchived = 1 WHERE groupId = :groupId")
    suspend fun archiveExpensesInGroup(groupId: Long)

    @Query("UPDATE expenses SET remoteId = :remoteId, syncStatus = :syncStatus, remoteImageUrl = :remoteImageUrl WHERE id = :expenseId")
    suspend fun updateExpenseRemoteStatus(expenseId: Long, remoteId: String, syncStatus: Int, remoteImageUrl: String?)

    // ─── PARTICIPACIONES ───
    // Solo las de gastos sin archivar, para que archivar deje los balances a cero
    @Query("SELECT p.* FROM expense_participants p INNER JOIN expenses e ON e.id = p.expenseId WHERE e.groupId = :groupId AND e.isArchived = 0")
    fun getParticipantsByGroup(groupId: Long): Flow<List<ExpenseParticipantEntity>>

    @Query("SELECT * FROM expense_participants WHERE expenseId = :expenseId")
    suspend fun getParticipantsForExpense(expenseId: Long): List<ExpenseParticipantEntity>

    @Insert
    suspend fun insertParticipants(participants: List<ExpenseParticipantEntity>)

    @Query("DELETE FROM expense_participants WHERE expenseId = :expenseId")
    suspend fun deleteParticipantsForExpense(expenseId: Long)

    @Transaction
    suspend fun updateExpenseWithParticipants(expense: ExpenseEntity, participants: List<ExpenseParticipantEntity>) {
        updateExpense(expense)
        deleteParticipantsForExpense(expense.id)
        insertParticipants(participants)
    }
}
