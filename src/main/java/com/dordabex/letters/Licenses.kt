package com.dordabex.letters

/**
 * Bundled, offline copies of the licenses under which we obtained the major
 * software and data components we use. The texts live in `res/raw/` and are
 * shipped inside the APK.
 *
 * [PARTIES] is the structured registry; the legal texts shown inside the App
 * are the deduplicated [TEXTS] view, where one shared copy of a license
 * stands for every party using it.
 */
object Licenses {

    /** One card data entry per party: who provides what under which license. */
    data class Party(
        val name: String,
        val license: String,
        val text: Int,
        val website: String? = null
    )

    /**
     * TEXTS keeps only the first party per license name, so Android stands for Kotlin; parties
     * sharing a name should share one text.
     */
    val PARTIES: List<Party> = listOf(
        Party("Android", "Apache License 2.0", R.raw.license_apache_2_0),
        Party("Kotlin", "Apache License 2.0", R.raw.license_apache_2_0),
        Party("Piper TTS", "MIT", R.raw.license_mit),
        Party("Silero TTS", "CC BY-NC", R.raw.license_cc_by_nc, "https://silero.ai/")
    )

    /** [PARTIES] with one copy per license, for display. */
    val TEXTS: List<Party> = PARTIES.distinctBy { it.license }
}
