package village.animal.script

typealias ScriptDog = app.behavior.scene.DogScript
