package com.lormetor.gastoscompartidos.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Grupo de gastos; remoteId es su clave en Firebase y remoteImageUrl la URL de su portada. */
@Entity(tableName = "groups")
data class GroupEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val iconName: String = "Otros",
    val remoteId: String? = null,
    val imagePath: String? = null,
    val remoteImageUrl: String? = null
)
