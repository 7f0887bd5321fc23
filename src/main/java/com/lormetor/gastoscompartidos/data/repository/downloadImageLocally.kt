package com.lormetor.gastoscompartidos.data.repository

import java.io.InputStream
import java.net.URL

// Función auxiliar para descargar una imagen específica desde una URL y devolverla como un flujo de datos (InputStream)
suspend fun ExpenseRepository.downloadImageLocally(url: String): InputStream { return URL(url).openStream() }
