/*
 * Supplies ViewModelProvider with ExpenseViewModel instances built from the Application and
 * ExpenseRepository that this factory holds.
 */
package com.lormetor.gastoscompartidos.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lormetor.gastoscompartidos.data.repository.ExpenseRepository

class ExpenseViewModelFactory(
    private val application: Application,
    private val repository: ExpenseRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This check also passes when a supertype such as ViewModel itself is requested; every
        // other class reaches the exception below.
        if (modelClass.isAssignableFrom(ExpenseViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ExpenseViewModel(application, repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
