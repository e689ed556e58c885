package net.belbelio.app.orooma.common.recyclerview

/**
 * Binds the annotated property's value to the TextView with id resId in each row.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class TextViewItem(val resId: Int)
