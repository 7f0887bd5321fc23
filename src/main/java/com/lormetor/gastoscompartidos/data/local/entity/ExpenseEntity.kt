package com.lormetor.gastoscompartidos.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Gasto de un grupo; syncStatus pasa a 2 cuando Firebase confirma la subida. */
@Entity(
    tableName = "expenses",
    foreignKeys = [ForeignKey(entity = GroupEntity::class, parentColumns = ["id"], childColumns = ["groupId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("groupId")]
)
data class ExpenseEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val groupId: Long,
    val description: String,
    val amount: Double,
    val payerId: Long,
    val category: String = "Otros",
    val isArchived: Boolean = false,
    val imagePath: String? = null,
    val remoteImageUrl: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val remoteId: String? = null,
    val syncStatus: Int = 0
)
