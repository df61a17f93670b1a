/*
 * Shows a list of action buttons for a point of interest, each with a name and an icon loaded by
 * Picasso, and reports taps to a listener. The adapter diffs each submitted list with
 * PoiItemDiffCallback, and each holder binds one button per row. View changes are queued on the
 * row's root view with post. The icon load moves the row between three states: loader shown, icon
 * shown, or a fallback image shown, chosen by the Picasso callback. Taps go to a cached thread
 * pool, so the listener runs on a pool thread, not the UI thread.
 */
package com.brabevel.core.map.views.poi.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.PoiActionButtonBinding
import com.brabevel.core.R
import com.brabevel.core.map.models.PoiDetailButton
import com.brabevel.core.nativecore.wrappers.Plog
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.util.concurrent.Executors

class PoiActionsAdapter : ListAdapter<PoiDetailButton, PoiActionsAdapter.RichPoiActionsViewHolder>(PoiItemDiffCallback()) {

    /**
     * Shared by every holder; each tap submits one task, so listener calls run on pool threads and
     * two quick taps may be delivered concurrently or in either order.
     */
    private val notifierExecutor = Executors.newCachedThreadPool()

    /**
     * Read at the moment a tap task runs on a pool thread; while it is null, taps are dropped.
     */
    var listener: PoiActionsAdapterListener? = null

    override fun onBindViewHolder(holder: RichPoiActionsViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RichPoiActionsViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemBinding = PoiActionButtonBinding.inflate(inflater, parent)
        return RichPoiActionsViewHolder(itemBinding)
    }

    inner class RichPoiActionsViewHolder(val binding: PoiActionButtonBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Runs on every rebind, so it replaces the click listener captured for the previous button
         * and starts a new icon request for this row's image view.
         */
        fun bind(button: PoiDetailButton) {
            binding.root.setOnClickListener { view ->
                onButtonClicked(button, view)
            }
            binding.root.post {
                // The name is set in a posted task rather than directly, so it appears only after
                // the queued task runs.
                setButtonName(binding, button)
            }

            // An empty URL means there is no icon. Both the icon and the loader are hidden, and
            // nothing is requested; a load left from the row's earlier button is cancelled.
            if (button.iconUrl.isEmpty()) {
                Picasso.get().cancelRequest(binding.buttonIcon)
                binding.root.post { hideIconAndLoader(this) }
            } else {
                // The loader is shown before the request starts; only the success or error
                // callback hides it again.
                binding.root.post { showLoader(this) }
                // resizeDimen reads the width and height from dimension resources, so the icon is
                // scaled to those pixel sizes before it is shown.
                Picasso.get().load(button.iconUrl)
                        .resizeDimen(R.dimen.poi_action_button_image_width, R.dimen.poi_action_button_image_height)
                        .into(binding.buttonIcon, object : Callback {
                            override fun onSuccess() {
                                binding.root.post { showIcon(this@RichPoiActionsViewHolder) }
                            }

                            // Logs the button name and the exception message, which prints as
                            // "null" when the exception or its message is missing, then swaps in
                            // the failure drawable.
                            override fun onError(e: Exception?) {
                                Plog.e("Poi Button icon could not be loaded for button: ${button.name}")
                                Plog.e("Due to: ${e?.message}")
                                binding.root.post { showFailedIcon(this@RichPoiActionsViewHolder) }
                            }

                            // Hides the loader and shows the icon view holding the fixed failure
                            // drawable in place of the requested icon.
                            private fun showFailedIcon(holder: RichPoiActionsViewHolder) {
                                with(holder) {
                                    binding.buttonLoader.visibility = View.GONE
                                    binding.buttonIcon.setImageResource(R.drawable.poi_action_failed_image)
                                    binding.buttonIcon.visibility = View.VISIBLE
                                }
                            }

                            private fun showIcon(holder: RichPoiActionsViewHolder) {
                                with(holder) {
                                    binding.buttonLoader.visibility = View.GONE
                                    binding.buttonIcon.visibility = View.VISIBLE
                                }
                            }

                        })
            }
        }

        private fun setButtonName(binding: PoiActionButtonBinding, button: PoiDetailButton) {
            binding.buttonName.text = button.name
        }

        private fun onButtonClicked(button: PoiDetailButton, view: View) {
            // The Future returned by submit is ignored, so an exception thrown by the listener is
            // held in that Future and not rethrown here.
            notifierExecutor.submit {
                notifyButtonSelected(button)
            }
        }

        private fun notifyButtonSelected(button: PoiDetailButton) {
            listener?.onButtonSelected(button)
        }

        private fun showLoader(holder: RichPoiActionsViewHolder) {
            holder.binding.buttonLoader.visibility = View.VISIBLE
        }

        /**
         * Used only for buttons with an empty icon URL, so such a row shows the name with no icon
         * space taken.
         */
        private fun hideIconAndLoader(holder: RichPoiActionsViewHolder) {
            holder.binding.buttonLoader.visibility = View.GONE
            holder.binding.buttonIcon.visibility = View.GONE
        }
    }

    /**
     * onButtonSelected is invoked from the adapter's thread pool; an implementer that updates
     * views must move that work to the UI thread itself.
     */
    interface PoiActionsAdapterListener {
        fun onButtonSelected(button: PoiDetailButton)
    }
}
