/*
 * Builds a square level cell in code. A centred name label is sized to level_selector_cell_size, a
 * current-level indicator sits at the top-start corner, and up and down arrows sit at the top and
 * bottom centre; every part except the label starts hidden. setModel stores the model and derives
 * the label text, indicator visibility, arrow tags and text colour from it. The two enabled flags
 * let a host turn off the indicator or the selected colour. The arrow flags are only stored here;
 * LevelSelectorView sets them and shows the arrow views.
 */
package com.brabevel.core.map.views.level_selector

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brabevel.core.R
import com.brabevel.core.map.helpers.extensions.setViewVisible
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.util.Utils

class LevelView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    private val nameText: TextView = TextView(context)
    private val currentLevelIndicator: ImageView = ImageView(context)
    internal val arrowUpImg: ImageView = ImageView(context)
    internal val arrowDownImg: ImageView = ImageView(context)
    /**
     * Only setModel writes this, so it stays null until the first setModel call.
     */
    var levelViewModel: LevelViewModel? = null
        private set
    /**
     * Plain flags read by LevelSelectorView.setLevelArrowIcons; changing them alone does not show
     * or hide the arrows.
     */
    var showArrowUpImg = false
    var showArrowDownImg = false

    var currentLevelIndicatorEnabled = true
    var shownOnMapIndicatorEnabled = true

    init {
        tag = "defaultLevelView"

        nameText.apply {
            gravity = Gravity.CENTER
            setEms(4)
            setBackgroundResource(R.drawable.rect_white_round_corners_12dp)
        }
        val cellSize = resources.getDimensionPixelSize(R.dimen.level_selector_cell_size)
        val lp = LayoutParams(cellSize, cellSize)
        addView(nameText, lp)
        // Placeholder text shown until setModel supplies the model's name.
        nameText.text = "1"

        currentLevelIndicator.apply {
            setImageResource(R.drawable.ic_current_level)
            tag = "currentLevelIndicator"
        }
        val lpIndicator = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lpIndicator.marginStart = Utils.dpToPx(2)
        // The top margin copies the start margin, so the indicator sits 2dp in from both edges.
        lpIndicator.topMargin = lpIndicator.marginStart
        addView(currentLevelIndicator, lpIndicator)
        currentLevelIndicator.visibility = View.GONE

        arrowUpImg.setImageResource(R.drawable.ic_arrow_up)
        val lpUpImg = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lpUpImg.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        lpUpImg.width = Utils.dpToPx(16)
        lpUpImg.height = Utils.dpToPx(16)
        addView(arrowUpImg, lpUpImg)
        arrowUpImg.visibility = View.GONE

        // Reuses the up drawable rotated 180 degrees to point down.
        arrowDownImg.setImageResource(R.drawable.ic_arrow_up)
        arrowDownImg.rotation = 180f
        val lpDownImg = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lpDownImg.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        lpDownImg.width = Utils.dpToPx(16)
        lpDownImg.height = Utils.dpToPx(16)
        addView(arrowDownImg, lpDownImg)
        arrowDownImg.visibility = View.GONE
    }

    fun hideLevelSelectorImage() {
        setViewVisible(currentLevelIndicator, false)
    }

    fun setModel(model: LevelViewModel) {
        levelViewModel = model
        nameText.text = model.name

        // The indicator shows only when both the enabled flag and the model's flag are true.
        val isUserCurrentLevel = currentLevelIndicatorEnabled && model.isUserCurrentLevel
        setViewVisible(currentLevelIndicator, isUserCurrentLevel)

        // Tags embed the level index; for example, index 2 gives "level_up_2" and "level_down_2".
        arrowUpImg.tag = "level_up_" + levelViewModel?.level?.index
        arrowDownImg.tag = "level_down_" + levelViewModel?.level?.index

        // The selected colour needs both the enabled flag and the model's isShownOnMap; otherwise
        // wood_smoke is used, which also resets a recycled row.
        if (shownOnMapIndicatorEnabled && model.isShownOnMap) {
            nameText.setTextColor(ContextCompat.getColor(context, R.color.selectedLevelTextColor))
        } else {
            nameText.setTextColor(ContextCompat.getColor(context, R.color.wood_smoke))
        }
    }
}
