/*
 * Draws a three-step progress indicator from an inflated layout of three step labels joined by two
 * lines. When XML attributes are given, it gives each label the stepDrawable background and then
 * highlights up to the stepCurrent step. setSizes enlarges labels to 37dp and marks lines as
 * selected. setDefaultView then shrinks the earlier labels back to 25dp, so only the current step
 * stays large.
 */
package hu.garvibex.ecoline.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.extensions.toPX

class StepsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    private var stepOne: TextView?
    private var stepTwo: TextView?
    private var stepThree: TextView?

    private var stepLineTo2: LinearLayout?
    private var stepLineTo3: LinearLayout?


    init {
        LayoutInflater.from(context).inflate(R.layout.steps, this, true)

        stepOne = findViewById(R.id.step1)
        stepTwo = findViewById(R.id.step2)
        stepThree = findViewById(R.id.step3)

        stepLineTo2 = findViewById(R.id.stepTo2Line)
        stepLineTo3 = findViewById(R.id.stepTo3Line)

        // Without attributes nothing is restyled or selected, and the labels keep the backgrounds
        // the inflated layout gives them.
        if (attrs != null) {
            // stepDrawable is the default circle drawable, and stepCurrent is an integer resource
            // giving the selected step.
            val ta = context.obtainStyledAttributes(attrs, R.styleable.StepsView, 0, 0)

            val defaultState = resources.getDrawable(ta.getResourceId(R.styleable.StepsView_stepDrawable, R.drawable.circle_shape), context.theme)
            // The safe call on resources makes selectedStep nullable; a missing stepCurrent
            // attribute falls back to R.integer.zero.
            val selectedStep = resources?.getInteger(ta.getResourceId(R.styleable.StepsView_stepCurrent, R.integer.zero))

            stepOne?.setBackgroundDrawable(defaultState)
            stepTwo?.setBackgroundDrawable(defaultState)
            stepThree?.setBackgroundDrawable(defaultState)

            if (selectedStep != null) {
                setSelectedStep(selectedStep)
            } else {
                // A null selectedStep fails construction before the typed array is recycled.
                throw NullPointerException()
            }

            ta.recycle()
        }

    }

    /**
     * For example, pos 2 makes step two 37dp with the selected circle and colors the line into it,
     * then gives step one the selected circle at 25dp. Values outside 1 to 3 change nothing.
     */
    private fun setSelectedStep(pos: Int) {
        when (pos) {
            1 -> {
                setSizes(arrayOf(stepOne!!))
            }

            2 -> {
                setSizes(arrayOf(stepTwo!!, stepLineTo2!!))
                setDefaultView(arrayOf(stepOne!!))
            }

            3 -> {
                setSizes(arrayOf(stepOne!!, stepTwo!!, stepThree!!, stepLineTo2!!, stepLineTo3!!))
                setDefaultView(arrayOf(stepOne!!, stepTwo!!))
            }
        }
    }

    /**
     * TextViews get the selected circle at 37dp; LinearLayouts, the connector lines, only get the
     * selected line background. The cast needs each label to carry ConstraintLayout layout params.
     */
    private fun setSizes(views: Array<View>) {
        views.forEach { view ->
            if (view is TextView) {
                val params = view.layoutParams as LayoutParams

                view.setBackgroundResource(R.drawable.selected_step_circle)

                params.width = 37.toPX()
                params.height = 37.toPX()
                view.setLayoutParams(params)
                view.requestLayout()
            }

            if (view is LinearLayout) {
                view.setBackgroundResource(R.drawable.selected_lines_file)
            }
        }
    }

    /**
     * Unlike setSizes, this does not check the view type, so every view passed is resized; callers
     * pass only step labels.
     */
    private fun setDefaultView(views: Array<View>) {
        views.forEach { view ->
            val params = view.layoutParams as LayoutParams

            view.setBackgroundResource(R.drawable.selected_step_circle)

            params.width = 25.toPX()
            params.height = 25.toPX()
            view.setLayoutParams(params)
            view.requestLayout()
        }
    }

}
