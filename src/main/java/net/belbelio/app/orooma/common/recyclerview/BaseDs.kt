package net.belbelio.app.orooma.common.recyclerview

/**
 * Base of the data objects that RecyclerViewManager turns into rows; their annotated properties
 * are the bound fields.
 */
open class BaseDs
