package mood

/** The grandpa's mood a scene is played in. */
enum class Mood { CALM, HAPPY, TIRED }
