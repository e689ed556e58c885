package net.belbelio.app.orooma.common.recyclerview

/**
 * Binds the annotated property's value to the ImageView with id resId in each row.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class ImageViewItem(val resId: Int)
