package com.lormetor.gastoscompartidos.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Perfil del usuario (nombre y teléfono) guardado con DataStore. */
class UserPreferences(context: Context) {
    private val dataStore: DataStore<Preferences> = context.applicationContext.preferencesDataStoreFile("user_prefs").let { file ->
        // Un solo DataStore por fichero en todo el proceso
        synchronized(stores) { stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } } }
    }

    val userName: Flow<String?> = dataStore.data.map { it[USER_NAME] }
    val userPhone: Flow<String?> = dataStore.data.map { it[USER_PHONE] }

    suspend fun saveUser(name: String, phone: String) {
        dataStore.edit {
            it[USER_NAME] = name
            it[USER_PHONE] = phone
        }
    }

    private companion object {
        val USER_NAME = stringPreferencesKey("user_name")
        val USER_PHONE = stringPreferencesKey("user_phone")
        val stores = mutableMapOf<String, DataStore<Preferences>>()
    }
}
