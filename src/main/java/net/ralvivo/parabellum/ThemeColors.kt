package net.ralvivo.parabellum

// Theme palette: background, accent and muted colors.
data class ThemeColors(val bg: Int, val accent: Int, val muted: Int)
