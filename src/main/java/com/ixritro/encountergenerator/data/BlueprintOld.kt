package com.ixritro.encountergenerator.data

/**
 * Not Serializable, so deserializing a subclass such as Action runs this constructor.
 */
abstract class BlueprintOld {
    abstract var Name: String //can be name of attack, trait, reaction, etc.
    abstract var Content : String
    abstract var Usage : String
    abstract var toHit : String
    abstract var damage: String
    abstract var additionalDamage: String
}
