/*
 * Drag is turned off and only a left swipe is allowed; the swiped row's position goes to whichever
 * of the three adapter types was given, and a coloured strip is painted behind the row as it
 * slides.
 */
package com.melrorel.campusshield.dataAdapters

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R

/**
 * Swiping a row to the left hands its position to the adapter's deleteItem.
 */
class SwipeToDeleteCallback(private val adapter: RecyclerView.Adapter<*>, context: Context) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    private val background = ColorDrawable(ContextCompat.getColor(context, R.color.colorEmergency))

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.adapterPosition
        // An adapter of any other type ignores the swipe.
        when (adapter) {
            is SafetyContactAdapter -> adapter.deleteItem(position)
            is BluetoothButtonAdapter -> adapter.deleteItem(position)
            is LocationsListAdapter -> adapter.deleteItem(position)
        }
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        // The uncovered strip behind the row is painted while it slides left
        val itemView = viewHolder.itemView
        // dX is negative on a left swipe; for example, with right at 1080 and dX at -200, the
        // strip covers 880 to 1080.
        background.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
        background.draw(c)
    }
}
