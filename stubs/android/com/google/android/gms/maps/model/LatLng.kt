// Stand-in for the Maps SDK's LatLng (Maps needs Google's renderer and servers).
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
