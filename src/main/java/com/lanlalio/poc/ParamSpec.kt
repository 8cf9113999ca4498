package com.lanlalio.poc

/**
 * One adjustable parameter as the settings panel shows it.
 *
 * A null [section] continues the previous spec's section. [labels] turns the slider into a
 * choice, one label per step from [min]. [viewModes] / [sources] limit the spec to those values of
 * VIEW_MODE / SOURCE (null: always shown). In an ADVANCED_SECTIONS section a spec shows only with
 * the panel's advanced switch on, unless [advanced] is false.
 */
data class ParamSpec(
    val key: String,
    val label: String,
    val min: Float,
    val max: Float,
    val step: Float,
    val section: String? = null,
    val hint: String? = null,
    val labels: List<String>? = null,
    val viewModes: Set<Int>? = null,
    val sources: Set<Int>? = null,
    val advanced: Boolean = true,
)
