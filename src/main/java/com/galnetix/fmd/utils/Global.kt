package com.galnetix.fmd.utils

/**
 * Waste type labels, stored and compared as plain strings.
 */
const val WASTE_TYPE_HOUSEHOLD = "Household"
const val WASTE_TYPE_YARD = "Yard"
const val WASTE_TYPE_CONCRETE = "Concrete"
const val WASTE_TYPE_METAL = "Metal"
const val WASTE_TYPE_CONSTRUCTION = "Construction"

const val ADDITIONAL_OPTION_INPROGRESS = "In progress"

const val simulatePhoneNumber = true
