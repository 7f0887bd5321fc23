package com.lormetor.gastoscompartidos.ui.screens

// Default content type for lazy list items: always null.
object NullContentType : (Any) -> Any? {
    /**
     * The item is ignored; every call returns null, whatever is passed in.
     */
    override fun invoke(item: Any): Any? = null
}
