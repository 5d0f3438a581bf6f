package com.melrorel.campusshield.dataAdapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.ChatRoomActivity
import com.melrorel.campusshield.models.Chat

class ChatListAdapter(private val myDataset: List<Chat>, private val primaryColor: String) :
    RecyclerView.Adapter<ChatListAdapter.MyViewHolder>() {

    lateinit var context: Context

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class MyViewHolder(val cell: ConstraintLayout) : RecyclerView.ViewHolder(cell)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        return MyViewHolder(inflater.inflate(R.layout.cell_title_message_preview, parent, false) as ConstraintLayout)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val labelTitle = holder.cell.findViewById<TextView>(R.id.labelTitle)
        labelTitle.text = when (myDataset[position].type) {
            "nonEmergency" -> context.getString(R.string.non_emergency_contact_text)
            "emergency" -> context.getString(R.string.emergency_contact_text)
            else -> "Contact"
        }

        val labelMessage = holder.cell.findViewById<TextView>(R.id.labelMessage)
        labelMessage.text = myDataset[position].message

        val previewIcon = holder.cell.findViewById<TextView>(R.id.previewIcon)
        previewIcon.setTextColor(Color.parseColor(primaryColor))

        val cellBackground = holder.cell.findViewById<ConstraintLayout>(R.id.cellBackground)
        cellBackground.setBackgroundColor(Color.WHITE)

        holder.cell.setOnClickListener { view ->
            val intent = Intent(view.context, ChatRoomActivity::class.java)
            intent.putExtra("sessionId", myDataset[position].sessionId)
            intent.putExtra("chatType", myDataset[position].type)
            view.context.startActivity(intent)
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size
}
