/*
 * Shows a fixed list of image URLs, one image per row, with a loader visible while each image
 * downloads. Each holder works out a target width: the poi_image_width dimension, capped at 85% of
 * the screen width. The container is set to that width, and Picasso scales the image to fit inside
 * that width and the poi_image_height dimension. On success the loader is hidden; on failure a
 * fallback drawable replaces the image.
 */
package com.brabevel.core.map.views.poi.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.PoiImageItemBinding
import com.brabevel.core.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * The list is kept as passed; the row count always equals its size, and the adapter never signals
 * changes itself.
 */
class PoiDetailImagesAdapter(private val imageUrls: List<String>) : RecyclerView.Adapter<PoiDetailImagesAdapter.ImageViewHolder>() {

    override fun getItemCount(): Int = imageUrls.size

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val item = imageUrls[position]
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemBinding = PoiImageItemBinding.inflate(inflater, parent)
        return ImageViewHolder(itemBinding)
    }

    class ImageViewHolder(binding: PoiImageItemBinding) : RecyclerView.ViewHolder(binding.root) {

        private val container = binding.poiImageContainer
        private val imageView = binding.poiImageView
        private val loader = binding.poiImageLoaderView
        /**
         * Screen width and the dimension below are read once, when the holder is created, and
         * reused on every bind.
         */
        private val screenWidth = imageView.context.resources.displayMetrics.widthPixels
        private val maxWidth = imageView.context.resources.getDimension(R.dimen.poi_image_width).toInt()
        /**
         * Example: on a 1080 px wide screen the cap is 918 px, so a 1000 px poi_image_width
         * becomes 918, while an 800 px one stays 800.
         */
        private val widthRatio = 0.85f

        fun bind(imageUrl: String) {
            // The else branch reads the same dimension as maxWidth again, so the result is always
            // the smaller of maxWidth and the capped screen width.
            val resizeDimen = with(maxWidth.toFloat()) {
                if (this > screenWidth * widthRatio) {
                    (screenWidth * widthRatio).toInt()
                } else {
                    imageView.context.resources.getDimension(R.dimen.poi_image_width).toInt()
                }
            }

             // Posted, so the loader appears and the container width changes only when the queued
             // task runs.
             loader.post { applyWidth(this, resizeDimen) }

            // centerInside keeps the aspect ratio and fits the whole image inside the resize box,
            // so one side may come out smaller than the box.
            Picasso.get().load(imageUrl)
                    .resize(resizeDimen, imageView.context.resources.getDimension(R.dimen.poi_image_height).toInt())
                    .centerInside()
                    .into(imageView, object : Callback {
                        override fun onSuccess() {
                            loader.post { hideLoader(this@ImageViewHolder) }
                        }

                        // Hides the loader and sets the fallback drawable, which then stays in
                        // place of the requested image.
                        override fun onError(e: Exception) {
                            loader.post { showFailedImage(this@ImageViewHolder) }
                        }

                        private fun showFailedImage(holder: ImageViewHolder) {
                            with(holder) {
                                loader.visibility = View.GONE
                                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.context, R.drawable.poi_failed_image))
                            }
                        }

                        private fun hideLoader(holder: ImageViewHolder) {
                            holder.loader.visibility = View.GONE
                        }

                    })
        }

        /**
         * Makes the loader visible and writes the target width into the container's existing
         * layout params.
         */
        private fun applyWidth(holder: ImageViewHolder, resizeDimen: Int) {
            with (holder) {
                loader.visibility = View.VISIBLE
                container.layoutParams.width = resizeDimen
            }
        }
    }

}
