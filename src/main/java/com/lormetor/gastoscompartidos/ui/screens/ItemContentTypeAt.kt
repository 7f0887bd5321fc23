/*
 * Returns the content type that contentType computes for the item at a list index.
 */
package com.lormetor.gastoscompartidos.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
