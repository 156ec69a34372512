package village

typealias CharacterType = Human
