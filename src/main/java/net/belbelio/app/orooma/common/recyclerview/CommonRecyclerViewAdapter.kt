/*
 * Binds rows of BaseDsItem cells into one shared row layout. Each holder points the cells at the
 * matching widgets found in its inflated row, and binding writes each value into them as HTML
 * text, an image URI or a checkbox state. Row clicks and checkbox changes are reported through
 * onItemClicked along with the row position.
 */
package net.belbelio.app.orooma.common.recyclerview

import android.net.Uri
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.imageURI

class CommonRecyclerViewAdapter(
        private val itemsList: List<List<BaseDsItem>>,
        private val layoutResourceId: Int,
        internal val onItemClicked: (Int, Any) -> Unit
) : RecyclerView.Adapter<CommonRecyclerViewAdapter.CommonViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(layoutResourceId, parent, false)
        // The view type is the row's position, so the holder takes that row's items alone.
        return CommonViewHolder(view, listOf(itemsList[viewType]))
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        itemsList[position].forEach {
            // CheckBox is itself a TextView, so it is excluded here and reaches its own branch,
            // and the branch taken depends on the widget the layout holds for resId.
            if (it.view is TextView && !(it.view is CheckBox)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    (it.view as TextView).text = Html.fromHtml(it.value.toString(), Html.FROM_HTML_MODE_LEGACY)
                } else {
                    (it.view as TextView).text = Html.fromHtml(it.value.toString())
                }

                // On balancAfterTextView a value of exactly 0.0 shows "--", while 12.5 stays as
                // the HTML text "12.5".
                if (it.resId == R.id.balancAfterTextView) {
                    if (it.value as? Double == 0.0) {
                        (it.view as TextView).text = "--"
                    }
                }

            } else if (it.view is ImageView) {
                (it.view as ImageView).imageURI = Uri.parse("https://media.example/media/" + it.value as String)
            } else if (it.view is CheckBox) {
                (it.view as TextView).text = ""
                (it.view as CheckBox).isChecked = it.value == true
                (it.view as CheckBox).setOnCheckedChangeListener { _, isChecked ->
                    it.value = isChecked
                    // The change is also stored in the cell's value, so a later rebind shows the
                    // new state.
                    onItemClicked(position, isChecked)
                }
            }
        }
        holder.itemView.setOnClickListener {
            // A row click passes the position together with that row's whole cell list.
            onItemClicked.invoke(position, this.itemsList[position])
        }
    }

    override fun getItemCount() = itemsList.size


    // Each row gets its own view type, so rows never share recycled holders
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class CommonViewHolder(view: View, itemsList: List<List<BaseDsItem>>) : RecyclerView.ViewHolder(view) {
        init {
            // Repoints every cell of the row at the view with its resId in this holder's layout,
            // replacing the placeholder widget it was built with.
            itemsList.forEach {
                    it.forEach {
                        it.view = view.findViewById<View>(it.resId)
                    }
                }

        }
    }
}
