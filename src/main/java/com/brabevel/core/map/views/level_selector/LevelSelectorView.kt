/*
 * Runs a floor selector overlay made of two parts: one LevelView showing the selected level, and a
 * RecyclerView that is one cell high when collapsed and grows to list every level when expanded.
 * The levels list feeds LevelAdapter; updateLevelsList refills it, and setSelectedLevelModel
 * rewrites the flags on its entries. Taps on the single view or on a row are sent as callbacks
 * through the weakly held advertiser, and a touch outside the list collapses it. expandSelections
 * and collapseSelections swap which part is shown, and both are guarded by
 * isLevelSelectorViewExpanded and showLevelSelectorView.
 */
package com.brabevel.core.map.views.level_selector

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.LevelSelectorBinding
import com.brabevel.core.R
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.helpers.AnimUtils
import com.brabevel.core.map.helpers.extensions.setViewVisible
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.core.util.Utils
import com.brabevel.core.util.internal.advertise
import java.lang.ref.WeakReference
import kotlin.math.min

class LevelSelectorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var binding: LevelSelectorBinding

    /**
     * The same list object goes to LevelAdapter's constructor in init, and updateLevelsList both
     * refills it and calls setItems, so keep the two in step when changing either.
     */
    val levels = ArrayList<LevelViewModel>()

    /**
     * Held weakly, so clicks are dropped silently while this is null or once the advertiser has
     * been collected.
     */
    internal var advertiser: WeakReference<PTRAdvertiserImpl<PTRListener>>? = null

    /**
     * Written by expandSelections and collapseSelections; collapseSelections does nothing unless
     * this is true.
     */
    var isLevelSelectorViewExpanded = false
    /**
     * Pixel height of one row, read in init; the recycler is set to it at start and shrinks back
     * to it on collapse.
     */
    private var cellSize: Int = 0

    var showLevelSelectorView = true
        set(value) {
            // Children are shown only when the flag is true and at least one level exists, but the
            // flag is stored as given, so it can be true while both children stay invisible.
            val visible = value && levels.isNotEmpty()
            binding.levelSelectorRecyclerView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            binding.levelSelectorLevelView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            field = value
        }

    init {
        // Passing this as the root attaches the inflated layout as children of this FrameLayout.
        binding = LevelSelectorBinding.inflate(LayoutInflater.from(context), this)
        binding.apply {
            levelSelectorLevelView.apply {
                // Tapping the collapsed view only advertises a LevelSelectorAdvertiseCallback;
                // this class does not expand the list from here.
                setOnClickListener { onLevelViewClicked(this@LevelSelectorView, it) }
                visibility = View.INVISIBLE
                // With this off, LevelView always uses the plain text colour for the single view,
                // whatever the model's isShownOnMap says.
                shownOnMapIndicatorEnabled = false
                tag = "levelSelectorLevelView"
            }
            cellSize = levelSelectorLevelView.resources.getDimensionPixelSize(R.dimen.level_selector_cell_size)
            levelSelectorRecyclerView.apply {
                // Starts collapsed, exactly one cell high.
                layoutParams.height = cellSize
                adapter = LevelAdapter(levels, object : LevelAdapter.LevelClickListener {
                    override fun onLevelClicked(levelViewModel: LevelViewModel) {
                        // A row tap is forwarded as a LevelClickCallback carrying the tapped
                        // model.
                        advertiser?.get()?.advertise(LevelClickCallback(this@LevelSelectorView, levelViewModel))
                    }
                })
                // The listener returns false, so the recycler still gets the touch for scrolling
                // and row clicks.
                setOnTouchListener { v, event ->
                    return@setOnTouchListener collapseIfTouchOutside(this, this@LevelSelectorView, v, event)
                }
            }
        }
    }

    fun collapseSelections() {
        // Returns early when already collapsed or when the selector is hidden, so repeated outside
        // touches do nothing.
        if (!isLevelSelectorViewExpanded || !showLevelSelectorView) return
        isLevelSelectorViewExpanded = false
        binding.apply {
            levelSelectorLevelView.apply {
                // The single view is made visible at alpha 0 and then faded to 1 while the list
                // shrinks, so the two cross-fade instead of popping.
                alpha = 0f
                visibility = View.VISIBLE
            }
            levelSelectorRecyclerView.apply {
                startAnimation(AnimUtils.HeightAnimation(this, cellSize))
            }
            AnimUtils.alphaAnimator(levelSelectorLevelView, 1f, null, 0).start()
            // Arrows follow the shown model's position in levels; if the model is not in the list,
            // indexOf gives -1 and the arrows keep their previous state.
            setLevelArrowIcons(levels.indexOf(levelSelectorLevelView.levelViewModel))
        }
    }

    fun expandSelections() {
        if (levels.size == 0 || !showLevelSelectorView) {
            Plog.e("LevelSelectorView no levels")
            return
        }
        isLevelSelectorViewExpanded = true
        binding.apply {
            levelSelectorLevelView.apply {
                // Scrolls so that the current level is in view once the list opens.
                val positionOfCurrentLevel = levels.indexOf(levelViewModel)
                if (positionOfCurrentLevel != -1) {
                    levelSelectorRecyclerView.layoutManager?.scrollToPosition(positionOfCurrentLevel)
                }
                // Target height is the level count times the single view's current height, capped
                // at this view's height. For example, 5 levels at 48px give 240; in a 200px-tall
                // selector the list opens to 200 and scrolls.
                val selectedItemHeight = height
                val levelSelectorHeight: Int = levels.size * selectedItemHeight
                val heightSelection: Int = min(this@LevelSelectorView.height, levelSelectorHeight)
                // The single view is hidden so that only the list shows while expanded.
                visibility = View.INVISIBLE
                levelSelectorRecyclerView.apply {
                    val heightAnimation = AnimUtils.HeightAnimation(this, heightSelection)
                    startAnimation(heightAnimation)
                    visibility = View.VISIBLE
                }
            }
        }
    }

    fun fadeIn() {
        // Fading in is skipped while the selector is switched off by the flag.
        if (!showLevelSelectorView) {
            return
        }

        // Made visible before animating so that the alpha change can be seen.
        visibility = View.VISIBLE
        animate().alpha(1.0f).setDuration(300).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                visibility = View.VISIBLE
            }
        }).start()
    }

    fun fadeOut() {
        animate().alpha(0.0f).setDuration(300).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // INVISIBLE rather than GONE, so the selector keeps its layout space while hidden.
                visibility = View.INVISIBLE
            }
        }).start()
    }

    val selectedLevelModel: LevelViewModel? get() {
        // Null until setModel has been called on the single view.
        return binding.levelSelectorLevelView.levelViewModel
    }

    fun setLevelArrowIcons(currentLevelIndex: Int) {
        // A negative index, such as -1 from indexOf, leaves the arrows unchanged.
        if (currentLevelIndex < 0) return

        val levelView = binding.levelSelectorLevelView
        // With 3 levels, index 2 shows only the up arrow, index 0 only the down arrow and index 1
        // both; a single level shows neither.
        if (levels.size > 1) {
            if (currentLevelIndex == levels.size - 1) {
                levelView.showArrowUpImg = true
                levelView.showArrowDownImg = false
            } else if (currentLevelIndex == 0) {
                levelView.showArrowUpImg = false
                levelView.showArrowDownImg = true
            } else {
                levelView.showArrowUpImg = true
                levelView.showArrowDownImg = true
            }
        } else {
            levelView.showArrowUpImg = false
            levelView.showArrowDownImg = false
        }

        setViewVisible(levelView.arrowUpImg, levelView.showArrowUpImg)
        setViewVisible(levelView.arrowDownImg, levelView.showArrowDownImg)
    }

    fun setLevelSelectorVisibility(level: Level?) {
        // Sets both children from the level alone and ignores showLevelSelectorView.
        if (level == null) {
            binding.levelSelectorRecyclerView.visibility = View.INVISIBLE
            binding.levelSelectorLevelView.visibility = View.INVISIBLE
        } else {
            binding.levelSelectorRecyclerView.visibility = View.VISIBLE
            binding.levelSelectorLevelView.visibility = View.VISIBLE
        }
    }

    fun setSelectedLevelModel(levelViewModel: LevelViewModel, shouldUpdateUiPosition: Boolean = true) {
        // Levels are matched by their level, not by model identity. The user-current flag is
        // rewritten on every entry only when the incoming model is the user's level; otherwise the
        // old flags stay.
        levels.forEach {
            it.isShownOnMap = it.level == levelViewModel.level
            if (levelViewModel.isUserCurrentLevel) {
                it.isUserCurrentLevel = levelViewModel.level == it.level
            }
        }
        // Also set on the passed model, which may not be one of the entries in levels.
        levelViewModel.isShownOnMap = true

        binding.apply {
            // When false, the single view and the adapter items are left alone; only the flags,
            // the visibility and the refresh below apply.
            if (shouldUpdateUiPosition) {
                levelSelectorLevelView.setModel(levelViewModel)
                levelSelectorRecyclerView.adapter?.let {
                    val itemsWithTheSameLevel = (it as LevelAdapter).getItems { levelViewModelFromItems ->
                        levelViewModelFromItems.level == levelViewModel.level
                    }
                    // Exactly one adapter item must match. Zero matches or duplicates are logged
                    // and the flags are not copied onto any item.
                    if (itemsWithTheSameLevel.size == 1) {
                        itemsWithTheSameLevel.last().apply {
                            isUserCurrentLevel = levelViewModel.isUserCurrentLevel
                            isShownOnMap = levelViewModel.isShownOnMap
                        }
                    } else {
                        val levelName = levelViewModel.level.title
                        Plog.e("Could not find Level: $levelName on RecyclerView.Adapter items")
                    }
                }
            }

            // Uses GONE here, while the showLevelSelectorView setter uses INVISIBLE.
            levelSelectorLevelView.visibility = if (showLevelSelectorView) View.VISIBLE else View.GONE
            levelSelectorRecyclerView.visibility = if (showLevelSelectorView) View.VISIBLE else View.GONE

            // A full refresh, so every row redraws with its new flags.
            levelSelectorRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    fun showLevelSelectorView(isVisible: Boolean) {
        // Runs the setter above, then hides the single view even when isVisible is true.
        showLevelSelectorView = isVisible
        setViewVisible(binding.levelSelectorLevelView, false)
    }

    fun updateLevelsList(levelViewModels: List<LevelViewModel>) {
        binding.apply {
            levels.clear()
            levels.addAll(levelViewModels)
            (levelSelectorRecyclerView.adapter as LevelAdapter).apply {
                setItems(levelViewModels)
            }
            // Hides the whole selector when the new list is empty.
            visibility = if (levelViewModels.isEmpty()) View.INVISIBLE else View.VISIBLE
            // Recomputes the arrows for the shown model's position in the new list.
            setLevelArrowIcons(levels.indexOf(levelSelectorLevelView.levelViewModel))
        }
    }

    private fun onLevelViewClicked(levelSelectorView: LevelSelectorView, view: View) {
        advertiser?.get()?.advertise(LevelSelectorAdvertiseCallback(levelSelectorView))
    }

    // Collapses the expanded list when a touch lands outside the recycler view
    private fun collapseIfTouchOutside(recyclerView: RecyclerView,
                                       levelSelectorView: LevelSelectorView,
                                       v: View?,
                                       event: MotionEvent?): Boolean {
        // Uses raw screen coordinates of the touch. The returned false leaves the event
        // unconsumed.
        val point = PointF(event!!.rawX, event.rawY)
        if (!Utils.viewContainsPoint(point, recyclerView)) {
            levelSelectorView.collapseSelections()
        }
        return false
    }
}
