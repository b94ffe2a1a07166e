package net.ralvivo.parabellum

// The app themes: each key's background, accent and muted colors. The launcher
// icons share these keys (MainActivity.ICONS).
object Themes {
    val all: Map<String, ThemeColors> = linkedMapOf(
        "admiralty" to ThemeColors(0xFF0B1A2E.toInt(), 0xFFD4AF37.toInt(), 0xFF8494A8.toInt()),
        "ascend" to ThemeColors(0xFF101828.toInt(), 0xFF7CC4FF.toInt(), 0xFF8A9BB5.toInt()),
        "blueprint" to ThemeColors(0xFF0D3A66.toInt(), 0xFFE8F1FF.toInt(), 0xFF8FB3D9.toInt()),
        "contrast" to ThemeColors(0xFF000000.toInt(), 0xFFFFFF00.toInt(), 0xFFBDBDBD.toInt()),
        "crimson" to ThemeColors(0xFF1A0608.toInt(), 0xFFFF4D5E.toInt(), 0xFFB08A8E.toInt()),
        "daylight" to ThemeColors(0xFFF4F6FA.toInt(), 0xFF1F5FBF.toInt(), 0xFF5A6472.toInt()),
        "desert" to ThemeColors(0xFF3A2A18.toInt(), 0xFFF2B45A.toInt(), 0xFFB89C7A.toInt()),
        "ember" to ThemeColors(0xFF1C0F0A.toInt(), 0xFFFF7A2F.toInt(), 0xFFA8877A.toInt()),
        "frost" to ThemeColors(0xFF0E1E2A.toInt(), 0xFF9FE3FF.toInt(), 0xFF89A5B5.toInt()),
        "imperial" to ThemeColors(0xFF1A1030.toInt(), 0xFFC9A0FF.toInt(), 0xFF9A8DB0.toInt()),
        "jungle" to ThemeColors(0xFF0E2014.toInt(), 0xFF6BD66B.toInt(), 0xFF8AA68F.toInt()),
        "monoline" to ThemeColors(0xFF111111.toInt(), 0xFFFFFFFF.toInt(), 0xFF999999.toInt()),
        "neon" to ThemeColors(0xFF0A0014.toInt(), 0xFFFF2BD6.toInt(), 0xFF9A7FB0.toInt()),
        "night" to ThemeColors(0xFF0B1424.toInt(), 0xFFF0D68A.toInt(), 0xFF9AA3B0.toInt()),
        "parchment" to ThemeColors(0xFFF1E4C3.toInt(), 0xFF7A3E12.toInt(), 0xFF6B5B45.toInt()),
        "patch" to ThemeColors(0xFF1F2A1A.toInt(), 0xFFC8D86A.toInt(), 0xFF9AA38A.toInt()),
        "sandtable" to ThemeColors(0xFFC9B48A.toInt(), 0xFF3B2A14.toInt(), 0xFF5E4E36.toInt()),
        "signal" to ThemeColors(0xFF06121A.toInt(), 0xFF2EE6A6.toInt(), 0xFF7FA8A0.toInt()),
        "stealth" to ThemeColors(0xFF141414.toInt(), 0xFF8FA38F.toInt(), 0xFF6E6E6E.toInt()),
        "terminal" to ThemeColors(0xFF000A00.toInt(), 0xFF33FF66.toInt(), 0xFF5FA86F.toInt()),
        "whiteout" to ThemeColors(0xFFFFFFFF.toInt(), 0xFF0A5CA8.toInt(), 0xFF6A7380.toInt()),
    )

    fun valid(key: String): Boolean = key in all

    /** An unknown key gives night's colors. */
    fun colors(key: String): ThemeColors = all[key] ?: all.getValue("night")
}
