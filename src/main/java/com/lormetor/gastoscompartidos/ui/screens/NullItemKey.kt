package com.lormetor.gastoscompartidos.ui.screens

// Default key for lazy list items: always null.
object NullItemKey : (Any) -> Any? {
    /**
     * The item is ignored; every call returns null, whatever is passed in.
     */
    override fun invoke(item: Any): Any? = null
}
