package walk

typealias SingleStepScript = app.walk.GoTargetActivity
