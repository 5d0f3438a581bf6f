/*
 * Shows a list of Attachment items as thumbnail cells. Video items show their stored thumbnail
 * bitmap, and every other item is loaded by Picasso from its uri. On each bind, the cell's
 * thumbView gets a rounded background, and on Lollipop and later its content is clipped to it.
 */
package com.melrorel.campusshield.features

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.models.Attachment
import com.squareup.picasso.Picasso

class TipAttachmentAdapter(private val myDataset: List<Attachment>) :
    RecyclerView.Adapter<TipAttachmentAdapter.MyViewHolder>() {

    class MyViewHolder(val constraintLayout: ConstraintLayout, val context: Context) :
        RecyclerView.ViewHolder(constraintLayout)

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_attachment, parent, false)
        /**
         * The cast assumes the root of cell_attachment is a ConstraintLayout; any other root
         * throws ClassCastException here.
         */
        return MyViewHolder(view as ConstraintLayout, parent.context)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Only an exact "video" type takes this branch; any other value, null included, goes to
        // Picasso.
        if (myDataset[position].type == "video") {
            holder.constraintLayout.findViewById<ImageView>(R.id.attachmentThumb)
                .setImageBitmap(myDataset[position].thumbnail)
        } else {
            // fit() waits until the ImageView has been measured, then centerInside scales the
            // image to lie wholly inside it with its aspect ratio kept.
            Picasso.get().load(myDataset[position].uri).fit().centerInside()
                .into(holder.constraintLayout.findViewById<ImageView>(R.id.attachmentThumb))
        }
        val thumbView: ConstraintLayout =
            holder.constraintLayout.findViewById(R.id.thumbView)

        // A new drawable is built on every bind; cornerRadius is in pixels, not dp.
        val shape = GradientDrawable()
        shape.cornerRadius = 10f
        thumbView.background = shape
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clipping to the outline rounds the child image as well; below Lollipop only the
            // background is rounded.
            thumbView.clipToOutline = true
        }
    }

    override fun getItemCount() = myDataset.size
}
