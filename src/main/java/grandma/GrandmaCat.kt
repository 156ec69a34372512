package grandma

/** Grandma on the bench as the petting scene names her side: she answers the yawning cat there. */
typealias GrandmaCat = GrandmaBench
