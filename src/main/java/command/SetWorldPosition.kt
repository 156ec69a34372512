package command

typealias SetWorldPosition = app.state.SpawnAction
