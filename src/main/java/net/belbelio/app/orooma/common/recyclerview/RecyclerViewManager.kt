/*
 * Turns data objects into adapter rows by reflection and installs the adapter on the given
 * RecyclerView. Each annotated property becomes one cell whose placeholder widget matches the
 * annotation, whose resId comes from the annotation and whose value is the property's current
 * value. The adapter later swaps these placeholders for the real row views.
 */
package net.belbelio.app.orooma.common.recyclerview

import android.content.Context
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.reflect.full.memberProperties

class RecyclerViewManager {
    companion object {


        // Builds the item rows from the annotated, non-null properties of each data object
        fun setUp(
                resLayoutId: Int,
                context: Context,
                recyclerView: RecyclerView,
                list: List<BaseDs>,
                onItemClicked: (Int, Any) -> Unit
        ): CommonRecyclerViewAdapter {

            var itemsList = mutableListOf<List<BaseDsItem>>()

            list.forEach {
                val baseDsItems = mutableListOf<BaseDsItem>()
                // Every annotation of every member property is checked, and properties without one
                // of the three annotations add nothing.
                it::class.memberProperties.forEach { prop ->
                    prop.annotations.forEach loop@{ annotation ->
                        when (annotation) {
                            is ImageViewItem -> {
                                // A null value skips only this annotation, so the row gets no cell
                                // for that property.
                                val value = prop.getter.call(it) ?: return@loop
                                baseDsItems.add(BaseDsItem(ImageView(context), annotation.resId, value))
                            }
                            is TextViewItem -> {
                                val value = prop.getter.call(it) ?: return@loop
                                baseDsItems.add(BaseDsItem(TextView(context), annotation.resId, value))
                            }
                            is CheckBoxItem -> {
                                val value = prop.getter.call(it) ?: return@loop
                                baseDsItems.add(BaseDsItem(CheckBox(context), annotation.resId, value))
                            }
                        }
                    }
                }
                // Each data object yields one row even when it has no cells, so row positions
                // match list positions.
                itemsList.add(baseDsItems)
            }

            val commonRecyclerViewAdapter = CommonRecyclerViewAdapter(itemsList = itemsList.toMutableList(), layoutResourceId = resLayoutId) { i, any -> onItemClicked.invoke(i, any) }

            recyclerView.adapter = commonRecyclerViewAdapter
            commonRecyclerViewAdapter.notifyDataSetChanged()
            return commonRecyclerViewAdapter

        }
    }
}
