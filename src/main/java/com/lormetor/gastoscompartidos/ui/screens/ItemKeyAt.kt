/*
 * Returns the key that key computes for the item at a list index.
 */
package com.lormetor.gastoscompartidos.ui.screens

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
