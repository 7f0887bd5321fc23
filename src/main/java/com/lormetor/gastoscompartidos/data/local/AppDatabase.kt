package com.lormetor.gastoscompartidos.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.lormetor.gastoscompartidos.data.local.dao.ExpenseDao
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import com.lormetor.gastoscompartidos.data.local.entity.ExpenseParticipantEntity
import com.lormetor.gastoscompartidos.data.local.entity.FriendEntity
import com.lormetor.gastoscompartidos.data.local.entity.GroupEntity

@Database(
    entities = [GroupEntity::class, FriendEntity::class, ExpenseEntity::class, ExpenseParticipantEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun expenseDao(): ExpenseDao
}
