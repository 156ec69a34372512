package village

import app.grandpa.GrandpaFishing

/** GrandpaFishing's fish kind in the property form VillageShotController writes (`fishing.fishKind = ...`). */
var GrandpaFishing.fishKind: String?
    get() = getFishKind()
    set(value) = setFishKind(value)
