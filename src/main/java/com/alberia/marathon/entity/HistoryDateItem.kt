/*
 * Month label plus has-data and selected flags for one list row.
 */
package com.alberia.marathon.entity

class HistoryDateItem(var month: String, var hasData: Boolean, var selected: Boolean)
