/*
 * Shows a carousel of point-of-interest cards and reports card, details and "take me there" taps
 * to a listener. Each card has a title, a description, a level/building line, an optional logo, a
 * travel time and a wrapped row of tags. bind reads the Poi fields and wires click handlers at
 * once, then posts populateCard to fill the views. Only a selected model gets the highlighted
 * background and working details and take-me-there buttons; unselected cards have those listeners
 * cleared. Every listener call is submitted to a cached thread pool, so it runs off the UI thread.
 */
package com.brabevel.core.map.views.poi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.PoiDetailsCardBinding
import com.brabevel.core.R
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.util.Utils
import com.brabevel.core.util.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The list is kept as passed; selection state comes from each model's isSelected, so a highlight
 * change shows only after that row is rebound.
 */
class PoiDetailsCarouselAdapter(private val items: List<PoiDetailsModel>) : RecyclerView.Adapter<PoiDetailsCarouselAdapter.PoiDetailsViewHolder>() {

    var listener: PoiDetailsCarouselItemsListener? = null
    /**
     * Overwritten with the parent's context each time a holder is created, and null until the
     * first one is. populateCard uses it for the tags layout manager.
     */
    var context: Context? = null

    /**
     * One pool shared by all cards; separate taps may reach the listener concurrently or out of
     * order.
     */
    internal val listenerNotifierThread: ExecutorService = Executors.newCachedThreadPool()

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: PoiDetailsViewHolder, position: Int) {
        val poiDetailModel = items[position]
        // The position given here is captured in the card's click handler and is the value
        // onPoiCardClicked reports.
        holder.bind(poiDetailModel, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiDetailsViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        val itemBinding = PoiDetailsCardBinding.inflate(inflater, parent)
        return PoiDetailsViewHolder(itemBinding)
    }

    inner class PoiDetailsViewHolder(val binding: PoiDetailsCardBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(poiDetailModel: PoiDetailsModel, position: Int) {
            // Each bind creates a new tags adapter, which populateCard attaches to the card's tags
            // list.
            val tagsAdapter = PoiDetailTagsAdapter()
            with (poiDetailModel.poi) {
                var title = ""
                val logoUrl = logo
                val poiTags = tags
                val poiTitle = name
                val poiDesc = description
                // Any missing link in the chain counts as zero buildings.
                val buildingCount = location.building?.site?.buildings?.size ?: 0
                // A building title is used only when the site has more than one building. With 1
                // building the title stays empty; with 3 it takes location.building's title. A
                // count above 1 means building is non-null, so the assertion holds.
                if (buildingCount > 1) {
                    title = location.building!!.title
                }
                val levelTitle = level?.title

                binding.card.setOnClickListener { view -> onCardClicked(poiDetailModel, position, view) }
                // Selection controls both the highlight and whether the two action buttons
                // respond. An unselected card reacts only to the card tap.
                if (poiDetailModel.isSelected) {
                    binding.card.background  = ContextCompat.getDrawable(binding.root.context, R.drawable.selected_poi_detail_bg)
                    binding.detailsButton.setOnClickListener { view -> onDetailsClicked(poiDetailModel, view) }
                    binding.takeMeThereButton.setOnClickListener { view -> onTakeMeThereClicked(poiDetailModel, view) }
                } else {
                    binding.card.background = null
                    binding.detailsButton.setOnClickListener (null)
                    binding.takeMeThereButton.setOnClickListener (null)
                }

                binding.root.post {
                    // this@with is the Poi itself, passed so the logo error log can name it.
                    populateCard(binding, poiTitle, poiDesc, title, levelTitle, logoUrl, poiDetailModel, this@PoiDetailsCarouselAdapter, tagsAdapter, poiTags, this@with)
                }
            }
        }

        private fun onCardClicked(poiDetailModel: PoiDetailsModel, position: Int, view: View?) {
            listenerNotifierThread.submit {
                notifyCardClicked(poiDetailModel, position)
            }
        }

        private fun onDetailsClicked(poiDetailModel: PoiDetailsModel, view: View) {
            listenerNotifierThread.submit {
                notifyDetailsClicked(poiDetailModel)
            }
        }

        private fun onTakeMeThereClicked(poiDetailModel: PoiDetailsModel, view: View) {
            listenerNotifierThread.submit {
                notifyTakeMeThere(poiDetailModel)
            }
        }

        private fun notifyCardClicked(poiDetailModel: PoiDetailsModel, position: Int) {
            listener?.onPoiCardClicked(poiDetailModel, position)
        }

        private fun notifyTakeMeThere(poiDetailModel: PoiDetailsModel) {
            listener?.onTakeMeThereClicked(poiDetailModel)
        }

        private fun notifyDetailsClicked(poiDetailModel: PoiDetailsModel) {
            listener?.onPoiDetailsClicked(poiDetailModel)
        }

        /**
         * Runs from a posted task and sets every field on each call, so nothing from the card's
         * earlier binding survives.
         */
        private fun populateCard(binding: PoiDetailsCardBinding, poiTitle: String, poiDesc: String, title: String, levelTitle: String?,
                                 logoUrl: String?, poiDetailModel: PoiDetailsModel, adapter: PoiDetailsCarouselAdapter, tagsAdapter: PoiDetailTagsAdapter, poiTags: List<String>?, poi: Poi) {
            with(binding) {
                titleText.text = poiTitle
                descriptionText.text = poiDesc
                // With a building title the line reads "<level> / <building>", or the building
                // alone without a level; otherwise it shows the level title alone.
                buildingTitle.text = if (title.isNotEmpty()) {
                    // Example: level "L2" and building "North" give "L2 / North"; with no level
                    // the line is just "North".
                    levelTitle?.let { "$it / $title" } ?: title
                } else {
                    // With no building title this is the level title, which may be null.
                    levelTitle
                }
                // A null or empty logo URL hides the whole logo area and starts no request.
                if (!logoUrl.isNullOrEmpty()) {
                    logoContainer.visibility = View.VISIBLE
                    logoView.visibility = View.GONE
                    // The logo view stays hidden behind the loader until one of the callbacks
                    // below runs.
                    logoLoader.visibility = View.VISIBLE
                    Picasso.get().load(logoUrl).resizeDimen(R.dimen.poi_carousel_image_width, R.dimen.poi_carousel_image_height).centerInside().into(logoView, object : Callback {
                        override fun onSuccess() {
                            binding.root.post { showLogo(binding) }
                        }

                        override fun onError(e: Exception) {
                            // Logs the Poi name and the exception, then shows the failure drawable
                            // in the logo slot.
                            Plog.e("Could not load logo for poi: ${poi.name}")
                            Plog.e("Due to: $e")
                            binding.root.post { showFailedLogo(binding) }
                        }

                        private fun showFailedLogo(binding: PoiDetailsCardBinding) {
                            with(binding) {
                                logoLoader.visibility = View.GONE
                                logoView.setImageResource(R.drawable.poi_failed_image)
                                logoView.visibility = View.VISIBLE
                            }
                        }

                        private fun showLogo(binding: PoiDetailsCardBinding) {
                            with(binding) {
                                logoLoader.visibility = View.GONE
                                logoView.visibility = View.VISIBLE
                            }
                        }
                    })
                } else {
                    logoContainer.visibility = View.GONE
                    logoView.visibility = View.GONE
                    logoLoader.visibility = View.GONE
                }
                // A duration of 0 hides the travel-time text. Any other value is taken as seconds,
                // turned into a duration string by Utils, and placed into the distance_away_str
                // template.
                if (poiDetailModel.duration == 0) {
                    durationText.visibility = View.GONE
                } else {
                    durationText.visibility = View.VISIBLE
                    durationText.text = binding.root.context.getString(R.string.distance_away_str,
                        Utils.NamedTimeUnit.convertSecondsToDurationString(poiDetailModel.duration.toLong(), true, binding.root.context))
                }

                // Row direction, wrapping onto at most two lines
                val layoutManager = FlexboxLayoutManager(adapter.context, FlexDirection.ROW, FlexWrap.WRAP)
                layoutManager.maxLine = 2
                // A new layout manager and the new tags adapter replace the previous ones on every
                // call.
                tagsRecycler.layoutManager = layoutManager
                tagsRecycler.adapter = tagsAdapter
                tagsAdapter.submitList(poiTags)
            }
        }
    }

    /**
     * Every method here is invoked from the adapter's thread pool, not the UI thread.
     */
    interface PoiDetailsCarouselItemsListener {
        fun onPoiCardClicked(poiDetailModel: PoiDetailsModel, position: Int)
        fun onTakeMeThereClicked(poiDetailModel: PoiDetailsModel)
        fun onPoiDetailsClicked(poiDetailModel: PoiDetailsModel)
    }
}
