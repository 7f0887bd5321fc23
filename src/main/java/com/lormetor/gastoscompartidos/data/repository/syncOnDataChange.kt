package com.lormetor.gastoscompartidos.data.repository

import com.google.firebase.database.DataSnapshot

// Función que se activa en segundo plano cada vez que hay un cambio en los datos en Firebase
suspend fun ExpenseRepository.syncOnDataChange(snapshot: DataSnapshot, myPhoneNumber: String) { syncFromSnapshot(snapshot, myPhoneNumber) }
