/*
 * One bound cell holding its target view, its layout id and the shown value.
 */
package net.belbelio.app.orooma.common.recyclerview

import android.view.View

open class BaseDsItem(var view: View, var resId: Int, var value: Any)
