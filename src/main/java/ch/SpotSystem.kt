package ch

typealias SpotSystem = village.VillageSpots
