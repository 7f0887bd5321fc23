/*
 * Maps Spanish group labels to Material icons in one top-level, mutable map that is built once. As
 * a LinkedHashMap, it iterates in insertion order, so a listing of its entries shows "Otros" first
 * and then the rest in the order they are put below.
 */
package com.lormetor.gastoscompartidos.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.LocalActivity
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocalMall
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.LocalTaxi
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.ui.graphics.vector.ImageVector

/* Mapa global de etiquetas de grupo a iconos de Material. */
val groupIcons: LinkedHashMap<String, ImageVector> = linkedMapOf<String, ImageVector>().apply {
    // "Otros" is inserted first, so it leads the iteration order ahead of the alphabetical labels
    // that follow.
    put("Otros", Icons.Default.Category)
    // From here on the labels are alphabetical, and adding new entries in their sorted place keeps
    // that order when the map is iterated.
    put("Alojamiento", Icons.Default.Hotel)
    put("Alquiler", Icons.Default.Home)
    // Keys match only as exact strings, so a lookup needs the same accent, spaces and slash;
    // "Cafe/bar" would return null.
    put("Café / bar", Icons.Default.LocalCafe)
    put("Comida", Icons.Default.Fastfood)
    put("Compras varias", Icons.Default.LocalMall)
    put("Electrónica", Icons.Default.Smartphone)
    put("Facturas", Icons.Default.Receipt)
    put("Fiesta", Icons.Default.Celebration)
    put("Gasolina", Icons.Default.LocalGasStation)
    put("Juegos", Icons.Default.SportsEsports)
    put("Mantenimiento", Icons.Default.Build)
    put("Mascotas", Icons.Default.Pets)
    put("Ocio", Icons.Default.LocalActivity)
    put("Parking", Icons.Default.LocalParking)
    put("Regalos", Icons.Default.CardGiftcard)
    put("Restaurante", Icons.Default.Restaurant)
    put("Ropa", Icons.Default.Checkroom)
    put("Salud", Icons.Default.Medication)
    put("Supermercado", Icons.Default.ShoppingCart)
    put("Taxi", Icons.Default.LocalTaxi)
    put("Transporte público", Icons.Default.DirectionsBus)
    // Putting an existing label again would replace its icon but keep its first position, because
    // LinkedHashMap keeps the original insertion order.
    put("Vuelo", Icons.Default.Flight)
}
