/*
 * Fixed set of date-filter options; reordering the entries changes their ordinals.
 */
package com.lormetor.gastoscompartidos.ui

enum class DateFilter {
    ALL, TODAY, THIS_WEEK, THIS_MONTH
}
