package state

typealias OpenDoorState = app.state.WaitDoorState
