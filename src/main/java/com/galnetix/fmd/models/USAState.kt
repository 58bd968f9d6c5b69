package com.galnetix.fmd.models

/**
 * Holds a state's name, its code and its list of city names, with value equality from the data
 * class.
 */
data class USAState(var name: String, var cities : List<String>, var code : String)
