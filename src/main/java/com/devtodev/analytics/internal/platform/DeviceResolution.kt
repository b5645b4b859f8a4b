package com.devtodev.analytics.internal.platform

// density in dpi, diagonal in inches, resolution as "longer x shorter" in pixels
data class DeviceResolution(
    val density: Int,
    val diagonal: Double,
    val resolution: String
)
