/*
 * Base for serializable models that carry a string key, which is empty by default.
 */
package com.galnetix.fmd.models

import com.google.firebase.database.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
open class BaseModel(var key: String = "") : Serializable
