package com.lormetor.gastoscompartidos.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Miembro de un grupo; se borra con su grupo. */
@Entity(
    tableName = "friends",
    foreignKeys = [ForeignKey(entity = GroupEntity::class, parentColumns = ["id"], childColumns = ["groupId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("groupId")]
)
data class FriendEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val groupId: Long,
    val name: String,
    val phoneNumber: String? = null,
    val isAdmin: Boolean = false,
    val remoteId: String? = null
)
