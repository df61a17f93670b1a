/*
 * Builds a dialog's content in code from a PtrDialogModel: a vertical, centred column holding the
 * image, the title, an optional message and one button per model button. Every button first
 * dismisses the dialog and then runs its optional action.
 */
package com.brabevel.core.map.views.helper_views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes

/** A dialog with an image, a title, an optional message and one or two buttons. */
class PTRDialog(context: Context, val model: PtrDialogModel) : Dialog(context) {
    class PtrDialogModel(
        @DrawableRes val image: Int,
        val title: String,
        val message: String?,
        val button: PtrDialogButtonModel,
        val secondButton: PtrDialogButtonModel? = null
    )

    /** A button: its text, and what a tap does besides closing the dialog. */
    class PtrDialogButtonModel(val title: String, val action: (() -> Unit)? = null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * 16 dp in pixels, truncated by toInt: density 2.0 gives 32 px, density 1.5 gives 24 and
         * density 2.625 gives 42.
         */
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
            addView(ImageView(context).apply { setImageResource(model.image) })
            addView(TextView(context).apply { text = model.title; textSize = 18f })
            // When there is no message, no view is added at all, rather than an empty TextView.
            model.message?.let { message -> addView(TextView(context).apply { text = message }) }
            // listOfNotNull drops an absent second button, so one or two buttons appear, in model
            // order.
            listOfNotNull(model.button, model.secondButton).forEach { button ->
                addView(Button(context).apply {
                    text = button.title
                    setOnClickListener {
                        // The dialog closes even when the button has no action.
                        dismiss()
                        button.action?.invoke()
                    }
                })
            }
        })
    }
}
