package com.lormetor.gastoscompartidos.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Parte de un gasto que debe un miembro; se borra con su gasto. */
@Entity(
    tableName = "expense_participants",
    foreignKeys = [ForeignKey(entity = ExpenseEntity::class, parentColumns = ["id"], childColumns = ["expenseId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("expenseId"), Index("friendId")]
)
data class ExpenseParticipantEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val expenseId: Long,
    val friendId: Long,
    val amountOwed: Double
)
