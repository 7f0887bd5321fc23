package com.lormetor.gastoscompartidos.ui

import com.lormetor.gastoscompartidos.data.local.entity.ExpenseEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow que emite totales por categoría excluyendo los gastos cuya descripción empieza por "Pago:". */
class ExpenseTotalsFlow(private val upstream: Flow<List<ExpenseEntity>>) : Flow<Map<String, Double>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Double>>) {
        // Emits one map per upstream list; a category whose expenses all start with "Pago:" is
        // left out, and an empty list emits an empty map.
        upstream.collect { list ->
            val map = list
                .filter { !it.description.startsWith("Pago:") }
                .groupBy { it.category }
                .mapValues { entry -> entry.value.sumOf { it.amount } }
            collector.emit(map)
        }
    }
}
