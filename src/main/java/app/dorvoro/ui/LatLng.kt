/*
 * Pairs latitude and longitude in degrees, compared by value as a data class.
 */
package app.dorvoro.ui

data class LatLng(val lat: Double, val lng: Double)
