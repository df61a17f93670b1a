/*
 * Shows POI categories as rows in a RecyclerView, each with a title and a remotely loaded icon,
 * and reports taps through the listener. onCreateViewHolder inflates a row binding that the view
 * holder keeps, and onBindViewHolder fills that binding for a position.
 */
package com.brabevel.core.map.views.search.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.ItemCategoryBinding
import com.brabevel.core.R
import com.brabevel.core.poi.models.PoiCategory
import com.squareup.picasso.Picasso

class CategoriesListAdapter(
    private val categoriesList: List<PoiCategory>,
    val listener: (PoiCategory) -> Unit
) : RecyclerView.Adapter<CategoriesListAdapter.CategoriesListViewHolder>() {

    override fun getItemCount(): Int {
        return categoriesList.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CategoriesListViewHolder {
        val binding = ItemCategoryBinding.inflate(LayoutInflater.from(parent.context))
        return CategoriesListViewHolder(binding)
    }

    override fun onBindViewHolder(categoriesListViewHolder: CategoriesListViewHolder, position: Int) {

        val category = categoriesList[position]
        categoriesListViewHolder.itemCategoryBinding.titleView.text = category.title

        // The icon is scaled to fit inside a square of the category dimension; the fallback
        // drawable shows while it loads and stays if loading fails.
        Picasso.get()
            .load(category.iconUrl)
            .resizeDimen(R.dimen.cateory_image_dimen, R.dimen.cateory_image_dimen)
            .centerInside()
            .placeholder(R.drawable.category_fallback)
            .error(R.drawable.category_fallback)
            .into(categoriesListViewHolder.itemCategoryBinding.iconView)

        // The click handler is set again on every bind, so a recycled row reports the category it
        // now shows.
        categoriesListViewHolder.itemCategoryBinding.root.setOnClickListener {
            listener.invoke(category)
        }
    }

    class CategoriesListViewHolder(val itemCategoryBinding: ItemCategoryBinding) :
        RecyclerView.ViewHolder(itemCategoryBinding.root)
}
