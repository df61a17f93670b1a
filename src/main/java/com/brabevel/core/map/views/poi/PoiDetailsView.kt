/*
 * A bottom-sheet view that shows the details of one point of interest: name, logo, location,
 * opening hours, travel time and distance, rating, price, images, tags, description and action
 * buttons. setModel does all binding in a posted block, resetting the sheet to collapsed with zero
 * peek height first, and afterwards sets a new peek height from the measured header. Small bind
 * helpers each show or hide one section. The navigate, close and action-button clicks are sent
 * from a thread pool to listeners reached through weak references to a map controller. bottomSheet
 * must be assigned before setModel, hide or any click handler runs.
 */
package com.brabevel.core.map.views.poi

import android.content.Context
import android.text.TextUtils
import android.transition.TransitionManager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.flexbox.FlexDirection
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.brabevel.MapFocusController
import com.brabevel.MapPositionTracker
import com.brabevel.PoiDetailsViewBinding
import com.brabevel.core.R
import com.brabevel.core.analytics.model.PTRPoiEventOrigin
import com.brabevel.core.analytics.model.PTRPoiInteractionEventAction
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.helpers.extensions.getColor
import com.brabevel.core.map.helpers.extensions.setFont
import com.brabevel.core.map.helpers.extensions.setViewVisible
import com.brabevel.core.map.models.BottomSheet
import com.brabevel.core.map.models.PTRPoiDaySchedule
import com.brabevel.core.map.models.PTRPoiOpenState
import com.brabevel.core.map.models.PTRPoiTimeSlot
import com.brabevel.core.map.models.PoiDetailButton
import com.brabevel.core.map.models.PoiDetailViewAction
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.views.helper_views.PoiReviewModel
import com.brabevel.core.map.views.helper_views.PoiReviewView
import com.brabevel.core.map.views.poi.adapter.PoiActionsAdapter
import com.brabevel.core.map.views.poi.adapter.PoiDetailImagesAdapter
import com.brabevel.core.map.views.poi.adapter.PoiDetailTagsAdapter
import com.brabevel.core.map.views.poi.adapter.PoiOpeningTimesAdapter
import com.brabevel.core.map.views.poi.adapter.PoiOpeningTimesItem
import com.brabevel.core.map.views.poi.adapter.SpacesItemDecoration
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.util.BottomSheetView
import com.brabevel.core.util.Utils
import com.brabevel.core.util.flexbox.FlexboxLayoutManager
import com.brabevel.core.util.isScreenReaderOn
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PoiDetailsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), BottomSheetView {

    /**
     * Set once in init; the shown code never clears it, yet the bind methods still return early
     * when it is null.
     */
    private var _binding: PoiDetailsViewBinding? = null

    private val binding: PoiDetailsViewBinding?
        get() = _binding

    /**
     * Read by the click handlers, toggleDetails, hide and the posted block in setModel, so it must
     * be set before any of them runs or Kotlin throws UninitializedPropertyAccessException.
     */
    override lateinit var bottomSheet: BottomSheet

    /**
     * Holds the last model passed to setModel; onBottomSheetStateChanged reads its POI for the
     * analytics event.
     */
    var poiDetailsModel: PoiDetailsModel? = null

    /**
     * Held weakly so this view does not keep the controller alive; once it is cleared, the notify
     * methods do nothing.
     */
    internal var mapDataWorker: WeakReference<MapFocusController>? = null

    /**
     * Read only in setModel for the current location; if the reference is missing or cleared,
     * duration and distance are hidden.
     */
    internal var locationWorker: WeakReference<MapPositionTracker>? = null

    /**
     * Added to the measured header height to get the sheet's peek height.
     */
    private val peekHeightDp = 82

    /**
     * Chooses between the Directions and take-me-there labels and decides which navigate action
     * the button sends.
     */
    var isRouteSummaryEnabled = true
        set(value) {
            field = value
            // The label is only changed after the binding exists, and the change is posted, so it
            // runs on the view's message queue after the current work finishes.
            _binding?.poiNavigateButtonText?.let { label ->
                label.post {
                    setNavigateLabel(label, value)
                }
            }
        }

    /**
     * The same list object is handed to imagesAdapter, so setModel refills it in place and then
     * tells the adapter it changed.
     */
    private val imageUrls = mutableListOf<String>()

    private val imagesAdapter =
        PoiDetailImagesAdapter(imageUrls)

    private val tagsAdapter =
        PoiDetailTagsAdapter()

    /**
     * Each tapped action button is sent on through notifyPoiDetailButtonEvent.
     */
    private val actionsAdapter =
        PoiActionsAdapter().also {
            it.listener = (object :
                PoiActionsAdapter.PoiActionsAdapterListener {
                override fun onButtonSelected(button: PoiDetailButton) {
                    notifyPoiDetailButtonEvent(button)
                }
            })
        }

    private val openingTimesAdapter =
        PoiOpeningTimesAdapter()

    /**
     * A description longer than this many lines is cut to this count and gets the read more
     * toggle.
     */
    private val collapsedMaxLines: Int = 4

    /**
     * Screen density, set in init; it scales the 56 dp minimum name height in
     * updateNameMinimumHeight.
     */
    var dp: Float = 1f

    /**
     * A cached pool runs every listener notification, so listeners are called off the main thread.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * These three TextViews are made once in init and reused on every setModel, each placed into
     * its info view.
     */
    var durationText: TextView

    var distanceText: TextView

    var priceText: TextView

    init {
        // Inflates the layout with this view as parent, so the layout's views become this view's
        // children.
        _binding = PoiDetailsViewBinding.inflate(LayoutInflater.from(context), this)
        val binding = binding!!

        // With a screen reader on, tapping anywhere on the view fully expands the sheet.
        setOnClickListener {
            if (context.isScreenReaderOn()) {
                Plog.v("Screen reader on")
                bottomSheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        binding.openingHoursClickerView.setOnClickListener {
            toggleDetails()
        }

        binding.poiDetailCloseButton.setOnClickListener {
            notifyRichPoiDetailEvent(PoiDetailViewAction.Dismiss)
        }

        // The action sent depends on isRouteSummaryEnabled at tap time, not at construction.
        binding.poiNavigateButton.setOnClickListener {
            if (!isRouteSummaryEnabled) {
                notifyRichPoiDetailEvent(PoiDetailViewAction.NavigateWithoutRouteSummary)
            } else {
                notifyRichPoiDetailEvent(PoiDetailViewAction.Navigate)
            }
        }

        binding.openingHoursRecyclerView.adapter = openingTimesAdapter
        binding.poiDetailTagsRecyclerView.adapter = tagsAdapter
        val flexboxLayoutManager = FlexboxLayoutManager(context, FlexDirection.ROW)
        binding.poiDetailTagsRecyclerView.layoutManager = flexboxLayoutManager
        binding.poiDetailImagesRecyclerView.adapter = imagesAdapter

        binding.poiDetailActionsRecyclerView.adapter = actionsAdapter
        val layoutManager = GridLayoutManager(context, 2)
        binding.poiDetailActionsRecyclerView.layoutManager = layoutManager
        binding.poiDetailActionsRecyclerView.addItemDecoration(
            SpacesItemDecoration()
        )

        // Each gets one line, end ellipsis and the shared font, colour and 19 sp size from
        // styleTitle.
        durationText = TextView(context, null).apply {
            styleTitle(this)
        }

        distanceText = TextView(context, null).apply {
            styleTitle(this)
        }

        priceText = TextView(context, null).apply {
            styleTitle(this)
        }

        dp = context.resources.displayMetrics.density

        // At this point the property still has its default value of true, so Directions is chosen
        // here; later changes go through the setter.
        if (isRouteSummaryEnabled) {
            binding.poiNavigateButtonText.text = context.getString(R.string.Directions)
        } else {
            binding.poiNavigateButtonText.text = context.getString(R.string.take_me_there)
        }

        // Passes the sheet setup to BottomSheetView, with the header as the view given to it.
        initBottomSheet(this, false, 0, binding.poiDetailHeaderView)
    }

    /**
     * Toggles display for the opening hours section
     */
    private fun toggleDetails() {
        // The delayed transition animates the layout change made just after it.
        val binding = _binding ?: return
        TransitionManager.beginDelayedTransition(this)
        if (binding.openingHoursRecyclerView.visibility == View.GONE) {
            // Setting rotationX to 180 flips the caret to show the list is open.
            binding.openingHoursCaret.rotationX = 180f
            binding.openingHoursRecyclerView.visibility = View.VISIBLE
            // Opening the list from the collapsed state also expands the sheet, posted so the list
            // is laid out first.
            if (bottomSheet.behavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                binding.openingHoursRecyclerView.post {
                    bottomSheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        } else {
            binding.openingHoursCaret.rotationX = 0f
            binding.openingHoursRecyclerView.visibility = View.GONE
        }
    }

    /**
     * Override [BottomSheetView.onBottomSheetStateChanged] so we can log analytics.
     * @param expanded true when the bottom sheet is expanded.
     */
    override fun onBottomSheetStateChanged(expanded: Boolean) {
        super.onBottomSheetStateChanged(expanded)
        // The analytics event is logged only when the sheet expands and the scrollable details are
        // shown, since there is nothing more to see otherwise.
        if (expanded && _binding?.poiNestedScrollView?.visibility == View.VISIBLE) {
            poiDetailsModel?.poi?.let { poi ->
                Pointr.getPointr()?.analyticsManager?.addPoiInteractionEvent(
                    poi,
                    PTRPoiInteractionEventAction.Details,
                    PTRPoiEventOrigin.Unknown
                )
            }
        }
    }

    /**
     * Sets the enabled state of the navigation button
     * @param isEnabled true to enable or false to disable the button.
     */
    fun setBottomButtonEnabled(isEnabled: Boolean) {
        _binding?.poiNavigateButton?.let {
            it.isEnabled = isEnabled
            // A disabled button is shown at 40 percent opacity.
            it.alpha = if (isEnabled) 1f else 0.4f
        }
    }

    /**
     * Sets the loading state of the POI Details view.
     * @param isLoading true to show or false to hide the loading overlay.
     */
    fun setLoading(isLoading: Boolean) {
        // INVISIBLE, not GONE, keeps the overlay's space in the layout.
        _binding?.poiLoadingView?.visibility = if (isLoading) View.VISIBLE else View.INVISIBLE
    }

    fun hide() {
        // Posted like setModel, so it runs after any bind already queued; an expanded sheet is
        // collapsed first and then the peek height animates to 0.
        _binding?.poiDetailContainer?.post {
            if (bottomSheet.isExpanded) {
                collapse()
            }
            animatePeekHeight(0)
        }
    }

    /**
     * Sets the model for the POI Details view to bind.
     * @param poiDetailsModel The model with details for the POI.
     */
    fun setModel(poiDetailsModel: PoiDetailsModel) {
        // All work is posted to the container; the model is stored right away, so
        // onBottomSheetStateChanged sees it before the bind runs.
        val binding = _binding ?: return
        this.poiDetailsModel = poiDetailsModel
        binding.poiDetailContainer.post {
            _binding?.run {
                // Resets state left by the previous POI: full description, read-more label, closed
                // hours list, no loading overlay, and a collapsed sheet with zero peek until the
                // new height is measured.
                poiDetailDescriptionView.maxLines = Int.MAX_VALUE
                poiDetailReadMoreText.setText(context.getString(R.string.read_more))
                openingHoursRecyclerView.visibility = View.GONE
                poiLoadingView.visibility = View.INVISIBLE
                openingHoursCaret.rotationX = 0f
                bottomSheet.behavior.apply {
                    peekHeight = 0
                    state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
            val poi = poiDetailsModel.poi

            setLogo(poi.logo, binding)
            binding.poiNameText.text = poi.name
            Utils.fromHtml(binding.poiLocationText, "<b>${poi.level?.title}</b> / ${poi.level?.building?.title}")
            bindOpeningHours(poi.openHours, binding)

            // The rating, its maximum and the count must be present and not the INVALID sentinel.
            // The !! on them below relies on this check.
            val hasReviews = poi.run {
                rating != null && rating != PositioningTypes.INVALID_FLOAT &&
                        maxRating != null && maxRating != PositioningTypes.INVALID_FLOAT &&
                        numberOfRatings != null && numberOfRatings != PositioningTypes.INVALID_INTEGER
            }

            // A price shows only with a valid price, a valid maximum and a non-empty sign;
            // bindPrice relies on this for its !!.
            val hasPrice = poi.run {
                price != null && price != PositioningTypes.INVALID_INTEGER &&
                        !priceSign.isNullOrEmpty() &&
                        priceMax != null && priceMax != PositioningTypes.INVALID_INTEGER
            }

            val userLocation = locationWorker?.get()?.currentLocation
            // Duration and distance show only for a valid user location and a non-zero duration.
            val hasLocation = userLocation?.isValid == true && poiDetailsModel.duration != 0
            if (hasLocation) {
                durationText.text = Utils.convertDurationInSecondsToText(poiDetailsModel.duration)
                durationText.requestLayout()
                binding.poiDurationInfoView.setView(durationText)
                binding.poiDurationInfoView.visibility = View.VISIBLE
                distanceText.text = Utils.convertDistanceByLocale(
                    poiDetailsModel.distanceInMeters.toDouble(),
                    context
                )

                distanceText.requestLayout()
                // The distance separator shows only when a rating or price follows it; the rating
                // separator likewise only when a price follows.
                binding.poiDistanceInfoView.setSeparatorVisible(hasReviews || hasPrice)
                binding.poiDistanceInfoView.setView(distanceText)
                binding.poiDistanceInfoView.visibility = View.VISIBLE
            } else {
                binding.poiDurationInfoView.visibility = View.GONE
                binding.poiDistanceInfoView.visibility = View.GONE
            }

            if (hasReviews) {
                val reviews = PoiReviewView(context, null).also {
                    it.setModel(
                        PoiReviewModel(
                            poi.numberOfRatings!!,
                            poi.maxRating!!,
                            poi.rating!!
                        )
                    )
                }
                binding.poiReviewInfoView.setView(reviews)
                binding.poiReviewInfoView.setSeparatorVisible(hasPrice)
                binding.poiReviewInfoView.visibility = View.VISIBLE
            } else {
                binding.poiReviewInfoView.visibility = View.GONE
            }

            bindPrice(hasPrice, poi, binding)

            // The info row is hidden when none of its four parts is visible.
            if (binding.poiPriceInfoView.visibility == View.GONE &&
                binding.poiReviewInfoView.visibility == View.GONE &&
                binding.poiDurationInfoView.visibility == View.GONE &&
                binding.poiDistanceInfoView.visibility == View.GONE
            ) {
                binding.poiInfoContainer.visibility = View.GONE
            } else {
                binding.poiInfoContainer.visibility = View.VISIBLE
            }

            // Refilled on every bind; a null image list leaves it empty.
            imageUrls.clear()
            poi.imageUrls?.let {
                imageUrls.addAll(it)
            }

            // No images hides both image views; one image uses the single card; two or more use
            // the scrolling list.
            if (imageUrls.isEmpty()) {
                binding.poiDetailSingleImageCard.visibility = View.GONE
                binding.poiDetailImagesRecyclerView.visibility = View.GONE
            } else if (imageUrls.size == 1) {
                binding.poiDetailSingleImageCard.visibility = View.VISIBLE
                // The single image is resized to the screen width by the poi_image_height
                // dimension and center-cropped.
                val displayWidth = binding.poiDetailSingleImage.context.resources.displayMetrics.widthPixels
                val imageSize =
                    binding.poiDetailSingleImage.resources.getDimension(R.dimen.poi_image_height).toInt()
                Picasso.get()
                    .load(imageUrls.first())
                    .resize(displayWidth, imageSize)
                    .centerCrop()
                    .into(binding.poiDetailSingleImage)
                binding.poiDetailImagesRecyclerView.visibility = View.GONE
            } else {
                // The adapter holds the same list, so this refresh picks up the new URLs;
                // scrolling to 0 starts at the first image again.
                imagesAdapter.notifyDataSetChanged()
                binding.poiDetailImagesRecyclerView.scrollToPosition(0)
                binding.poiDetailSingleImageCard.visibility = View.GONE
                binding.poiDetailImagesRecyclerView.visibility = View.VISIBLE
            }

            // A null tag list hides the tags and sends the adapter an empty list; an empty list
            // only hides them.
            poi.tags?.let {
                binding.poiDetailTagsRecyclerView.setViewVisible(it.isNotEmpty())
                tagsAdapter.submitList(it)
            } ?: run {
                binding.poiDetailTagsRecyclerView.setViewVisible(false)
                tagsAdapter.submitList(mutableListOf())
            }

            bindDescription(poi.description, binding)

            poi.buttons?.let {
                // An empty button list hides the actions grid.
                binding.poiDetailActionsRecyclerView.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
                actionsAdapter.submitList(it)
            }

            // The scrollable details area shows only if at least one of these section views is
            // visible.
            binding.poiNestedScrollView.setViewVisible(
                listOf(
                    binding.poiDetailActionsRecyclerView, binding.poiDetailTagsRecyclerView,
                    binding.poiDetailImagesRecyclerView, binding.poiDetailSingleImageCard,
                    binding.poiDetailDescriptionView, binding.openingHoursText
                ).find { it.visibility == View.VISIBLE } != null
            )
            binding.poiNestedScrollSeparator.visibility = binding.poiNestedScrollView.visibility
            // A one-shot listener: it removes itself on the first layout so the peek height is set
            // once per bind. For example, a 200 px header gives 200 px plus 82 dp in pixels.
            binding.poiDetailHeaderView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    binding.poiDetailHeaderView.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                    val peekHeight: Int =
                        binding.poiDetailHeaderView.measuredHeight + Utils.dpToPx(peekHeightDp)
                    animatePeekHeight(peekHeight)
                }
            })
        }
    }

    /**
     * The section is hidden when there is no schedule, the map is empty, or every day's slot list
     * is empty.
     */
    private fun bindOpeningHours(schedule: PTRPoiDaySchedule?, binding: PoiDetailsViewBinding) {
        if (schedule == null ||
            schedule.mapOfTimeSlots.isEmpty() ||
            schedule.mapOfTimeSlots.values.find { it.isNotEmpty() } == null
        ) {
            binding.openingHoursText.setViewVisible(false)
            binding.openingHoursTag.setViewVisible(false)
            binding.openingHoursClickerView.setViewVisible(false)
            binding.openingHoursCaret.setViewVisible(false)
            return
        }

        binding.openingHoursText.setViewVisible(true)
        binding.openingHoursTag.setViewVisible(true)
        binding.openingHoursClickerView.setViewVisible(true)
        binding.openingHoursCaret.setViewVisible(true)

        val map = schedule.mapOfTimeSlots
        val list = mutableListOf<PoiOpeningTimesItem>()
        // The status text and open state come from Utils.checkStatusOfPoi over the whole schedule;
        // the rows below are built one per day entry, in the map's iteration order.
        val information = Utils.checkStatusOfPoi(schedule, context)
        val state = information.state
        val statusText = information.statusText

        for (entry in map.entries) {
            val key = entry.key
            val dayName = Utils.getDayNameFromKey(key, context)
            val slots: List<PTRPoiTimeSlot> = entry.value

            if (slots.isNotEmpty()) {
                // Only the first slot of a day is shown.
                val time = slots[0]
                val open =
                    if (Utils.isBothMidnight(time)) {
                        context.getString(R.string.open_24_hours)
                    } else {
                        (Utils.getStringFromTimeSchedule(time.startTime, context) + " - " +
                                Utils.getStringFromTimeSchedule(
                                    time.endTime,
                                    context
                                ) + ", ")
                            .let {
                                // This strips the trailing ", " added above, so "09:00 - 17:00, "
                                // becomes "09:00 - 17:00".
                                if (it.length > 2) {
                                    it.substring(0, it.length - 2)
                                } else {
                                    it
                                }
                            }
                    }

                list.add(
                    PoiOpeningTimesItem(
                        dayName,
                        open
                    )
                )
            } else {
                // A day with no slots is listed as closed.
                Plog.i("No opening time information for $dayName")
                val closed = context.getString(R.string.poi_closed_text)
                list.add(
                    PoiOpeningTimesItem(
                        dayName,
                        closed
                    )
                )
            }
        }

        // When the POI is open 24/7 the caret is kept invisible and the clicker removed, so the
        // list cannot be opened.
        if (state != PTRPoiOpenState.open247) {
            binding.openingHoursCaret.visibility = View.VISIBLE
            binding.openingHoursClickerView.visibility = View.VISIBLE
        } else {
            binding.openingHoursCaret.visibility = View.INVISIBLE
            binding.openingHoursClickerView.visibility = View.GONE
        }

        binding.openingHoursTag.setType(state)
        binding.openingHoursText.text = statusText
        openingTimesAdapter.submitList(list)
    }

    private fun bindPrice(
        hasPrice: Boolean,
        poi: Poi,
        binding: PoiDetailsViewBinding
    ) {
        // Builds HTML where filled price signs are bold in the first colour and the rest up to the
        // maximum are in the second. With price 2, maximum 4 and sign "$", this gives two bold
        // signs followed by two lighter ones.
        if (hasPrice) {
            var priceString = ""
            priceString += "<font color=\"#2E3138\"><b>"
            for (i in 0 until poi.price!!) priceString += poi.priceSign
            priceString += "</b></font><font color=\"#9095A2\">"
            for (i in 0 until poi.priceMax!! - poi.price!!) priceString += poi.priceSign
            priceString += "</font>"
            Utils.fromHtml(priceText, priceString)
            priceText.requestLayout()
            binding.poiPriceInfoView.setView(priceText)
            // Price is the last item in the info row, so it never shows a separator.
            binding.poiPriceInfoView.setSeparatorVisible(false)
            binding.poiPriceInfoView.visibility = View.VISIBLE
        } else {
            binding.poiPriceInfoView.visibility = View.GONE
        }
    }

    private fun setLogo(
        logo: String?,
        binding: PoiDetailsViewBinding
    ) {
        // With no logo, the logo container is hidden and the name has no minimum height.
        if (logo.isNullOrEmpty()) {
            binding.poiLogoContainer.post { hideLogoProgress(binding) }
            updateNameMinimumHeight(false)
        } else {
            // A spinner shows while Picasso loads; the name gets a minimum height to match the
            // logo.
            post { showLogoProgress(binding) }
            updateNameMinimumHeight(true)
            Picasso.get()
                .load(logo)
                .resizeDimen(R.dimen.poi_logo_image_width, R.dimen.poi_logo_image_height)
                .centerInside()
                .into(
                    binding.poiLogoImage,
                    object : Callback {
                        // Picasso callbacks are re-posted onto this view's queue before changing
                        // visibility.
                        override fun onSuccess() {
                            post { showLogoImage(binding) }
                        }

                        override fun onError(e: Exception) {
                            post { showFailedLogo(binding) }
                        }
                    }
                )
        }
    }

    private fun showLogoImage(binding: PoiDetailsViewBinding) {
        binding.poiLogoProgress.visibility = View.GONE
        binding.poiLogoImage.visibility = View.VISIBLE
    }

    private fun showFailedLogo(binding: PoiDetailsViewBinding) {
        binding.poiLogoProgress.visibility = View.GONE
        // On a load error, a failed-image drawable replaces the logo.
        binding.poiLogoImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.poi_failed_image))
        binding.poiLogoImage.visibility = View.VISIBLE
    }

    private fun hideLogoProgress(binding: PoiDetailsViewBinding) {
        binding.poiLogoContainer.visibility = View.GONE
    }

    private fun showLogoProgress(binding: PoiDetailsViewBinding) {
        binding.poiLogoContainer.visibility = View.VISIBLE
        binding.poiLogoProgress.visibility = View.VISIBLE
        binding.poiLogoImage.visibility = View.GONE
    }

    /**
     * An empty description hides both the text and the read-more link.
     */
    private fun bindDescription(description: String, binding: PoiDetailsViewBinding) {
        if (description.isNotEmpty()) {
            binding.poiDetailDescriptionView.run {
                visibility = View.VISIBLE
                text = description
                // When the text runs longer than collapsedMaxLines it is cut to that count;
                // otherwise the read-more link is hidden.
                if (lineCount > collapsedMaxLines) {
                    binding.poiDetailReadMoreText.visibility = View.VISIBLE
                    maxLines = collapsedMaxLines
                    // The listener is replaced on each bind. Each tap toggles between the cut and
                    // full text and swaps the link label.
                    binding.poiDetailReadMoreText.setOnClickListener {
                        TransitionManager.beginDelayedTransition(this@PoiDetailsView)
                        if (maxLines == collapsedMaxLines) {
                            maxLines = Int.MAX_VALUE
                            binding.poiDetailReadMoreText.text = context.getString(R.string.read_less)
                        } else {
                            maxLines = collapsedMaxLines
                            binding.poiDetailReadMoreText.text = context.getString(R.string.read_more)
                        }
                    }
                } else {
                    binding.poiDetailReadMoreText.visibility = View.GONE
                }
            }
        } else {
            binding.poiDetailDescriptionView.visibility = View.GONE
            binding.poiDetailReadMoreText.visibility = View.GONE
        }
    }

    private fun updateNameMinimumHeight(hasLogo: Boolean) {
        _binding?.poiNameText?.let { label ->
            label.post {
                label.run {
                    // With a logo, the name is at least 56 dp tall; for example, at density 2 that
                    // is 112 px.
                    minimumHeight = if (hasLogo) (56 * dp).toInt() else 0
                }
            }
        }
    }

    /**
     * Called by the isRouteSummaryEnabled setter; it does the same label choice as init.
     */
    private fun setNavigateLabel(label: TextView, routeSummaryEnabled: Boolean) {
        label.text = if (routeSummaryEnabled) {
            label.context.getString(R.string.Directions)
        } else {
            label.context.getString(R.string.take_me_there)
        }
    }

    private fun styleTitle(view: TextView) {
        view.setFont(R.font.quicksand_medium)
        view.setTextColor(getColor(R.color.asphalt_blue))
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19F)
        view.maxLines = 1
        view.ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Runs on the pool; the weak references are followed each time, and a cleared reference at any
     * step means no listener is called.
     */
    private fun notifyRichPoiDetailEvent(action: PoiDetailViewAction) {
        executor.submit {
            mapDataWorker
                ?.get()
                ?.fragmentRef
                ?.get()
                ?.advertise { listener ->
                    listener.onPoiDetailViewAction(this@PoiDetailsView, action)
                }
        }
    }

    /**
     * Uses the same delivery path as notifyRichPoiDetailEvent, but reports which action button was
     * tapped.
     */
    private fun notifyPoiDetailButtonEvent(button: PoiDetailButton) {
        executor.submit {
            mapDataWorker
                ?.get()
                ?.fragmentRef
                ?.get()
                ?.advertise { listener ->
                    listener.onPoiDetailButtonSelected(this@PoiDetailsView, button)
                }
        }
    }
}
