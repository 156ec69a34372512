/*
 * Singleton table of when each grandpa and grandma activity may run, keyed by script id. allows
 * looks up the entry and requires the season, hour, temperature (when known) and precipitation all
 * to pass; ids not in the table always pass. Entries are built by info, which fills in defaults
 * and uses one temperature range for both the real and the apparent range.
 */
package village

import geom.Range

/**
 * When each grandpa and grandma activity may run: seasons, temperature (real and felt, °C),
 * cloud cover, hours of the day and weather tolerance. Keyed by the activity's script id.
 */
class SeasonalRegistry private constructor() {
    fun get(scriptId: String): SeasonalInfo? = activities[scriptId]

    /**
     * Whether the activity [scriptId] may run in [season] at [hour] with [temperature] (°C, null when
     * unknown) and [precipitation] falling or not. An activity with no entry may always run.
     */
    fun allows(scriptId: String, season: String, hour: Int, temperature: Float?, precipitation: Boolean): Boolean {
        // A missing entry returns true, so an activity with no entry runs with no limits.
        val info = get(scriptId) ?: return true
        // Only seasons, hours, temperatureRange and allowsPrecipitation are read, with inclusive
        // bounds. E.g. grandpa_sunbathe at hour 18 fails because its hours are 10..17, while at 12
        // in summer with 25 °C and no rain it passes; a null temperature skips the range test.
        return season in info.seasons && hour in info.hours &&
            (temperature == null || temperature in info.temperatureRange.min..info.temperatureRange.max) &&
            (info.allowsPrecipitation || !precipitation)
    }

    companion object {
        /**
         * Created once with the companion; getInstance always returns this same object.
         */
        private val instance = SeasonalRegistry()

        fun getInstance(): SeasonalRegistry = instance

        /**
         * Season names are compared as exact strings with the season passed to allows.
         */
        private val ALL = listOf("spring", "summer", "autumn", "winter")
        private val WARM = listOf("spring", "summer", "autumn")

        /**
         * Defaults are -40 to 45 °C, hours 6..21, no rain and walk advice respected; cover modes
         * stay empty (any cover) and severe weather is not allowed.
         */
        private fun info(
            seasons: List<String>,
            minT: Float = -40f,
            maxT: Float = 45f,
            hours: IntRange = 6..21,
            ignoresWalkAdvice: Boolean = false,
            allowsPrecipitation: Boolean = false,
        ) = SeasonalInfo(seasons, Range(minT, maxT), Range(minT, maxT), emptyList(), hours, ignoresWalkAdvice, allowsPrecipitation, false)

        /**
         * The only entries that allow rain are grandma_milk_cow, grandma_chores and grandma_knit;
         * every other entry fails while precipitation is true.
         */
        val activities: Map<String, SeasonalInfo> = mapOf(
            "grandpa_snowman" to info(listOf("winter"), maxT = 2f),
            "grandpa_sunbathe" to info(listOf("summer"), minT = 20f, hours = 10..17),
            "grandpa_artist" to info(WARM, minT = 5f, hours = 8..19),
            "grandpa_mow" to info(listOf("summer"), minT = 10f),
            "grandpa_pig_sledding" to info(listOf("winter"), maxT = 2f),
            "grandpa_shaman" to info(ALL, hours = 10..20),
            "grandpa_ski" to info(listOf("winter"), maxT = 2f),
            "grandpa_swimming" to info(listOf("summer"), minT = 18f, hours = 9..19),
            "grandpa_digging" to info(listOf("spring", "autumn"), minT = 3f),
            "grandpa_mushrooms" to info(listOf("summer", "autumn"), minT = 5f),
            "grandpa_ice_skating" to info(listOf("winter"), maxT = -2f),
            "grandpa_fishing" to info(WARM, minT = 5f, hours = 5..20),
            "grandpa_apple_tree" to info(ALL, hours = 8..19),
            "grandpa_bench" to info(WARM, minT = 8f, hours = 8..20),
            "grandpa_bench_chicken_feed" to info(WARM, minT = 5f, hours = 7..19),
            "grandpa_coffee" to info(ALL, hours = 6..11),
            "grandpa_well" to info(ALL, hours = 6..20),
            "grandpa_wander" to info(ALL, hours = 6..21),
            "grandma_milk_cow" to info(ALL, hours = 5..21, ignoresWalkAdvice = true, allowsPrecipitation = true),
            "grandma_bench" to info(WARM, minT = 8f, hours = 8..20),
            "grandma_chores" to info(ALL, hours = 7..20, allowsPrecipitation = true),
            "grandma_knit" to info(ALL, hours = 8..21, ignoresWalkAdvice = true, allowsPrecipitation = true),
        )
    }
}

/**
 * One activity's conditions. An empty coverModes list accepts any cloud cover; hours are
 * inclusive at both ends.
 */
class SeasonalInfo(
    val seasons: Collection<String>,
    val temperatureRange: Range,
    val apparentRange: Range,
    val coverModes: List<Any>,
    val hours: IntRange,
    val ignoresWalkAdvice: Boolean,
    val allowsPrecipitation: Boolean,
    val allowsSevere: Boolean,
)
