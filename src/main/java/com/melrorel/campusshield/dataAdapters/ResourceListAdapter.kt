/*
 * Lists resource rows under category header rows, choosing each row's layout from the model's type
 * field and opening a resource when its row is tapped. onCreateViewHolder inflates one of two
 * layouts per view type and keeps the parent's context, which the click handlers and displayFile
 * later use to start activities. A tapped resource opens its url when one is set. Otherwise its
 * file name is appended to the server's resource path, and displayFile picks a MIME type from the
 * extension.
 */
package com.melrorel.campusshield.dataAdapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.models.ResourceModel

class ResourceListAdapter(private val myDataset: List<ResourceModel>, private val primaryColor: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These values must match the type field of each ResourceModel, since getItemViewType passes
     * that field through unchanged.
     */
    companion object {
        private val TYPE_CATEGORY = 0
        private var TYPE_RESOURCE = 1
    }

    /**
     * It is set on every holder creation, so it can only be used after onCreateViewHolder has run
     * once.
     */
    lateinit var context: Context

    class ResourceViewHolder(val cell: ConstraintLayout) : RecyclerView.ViewHolder(cell)
    class CategoryViewHolder(val cell: ConstraintLayout) : RecyclerView.ViewHolder(cell)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_RESOURCE) {
            val cell = inflater.inflate(R.layout.cell_with_icon, parent, false) as ConstraintLayout
            return ResourceViewHolder(cell)
        } else if (viewType == TYPE_CATEGORY) {
            val cell = inflater.inflate(R.layout.cell_category, parent, false) as ConstraintLayout
            return CategoryViewHolder(cell)

        }
        /**
         * A model type other than 0 or 1 throws here.
         */
        throw IllegalArgumentException()
    }

    override fun getItemViewType(position: Int): Int {
        return myDataset[position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val curResource = myDataset[position]

        if (holder is ResourceViewHolder) {
            // A resource row whose model has no resource is left unbound.
            val curResource = curResource.resource ?: return

            val addressLabel = holder.cell.findViewById<TextView>(R.id.addressLabel)
            // The cell_with_icon layout is shared with other lists, so its address and icon views
            // are hidden for resources.
            addressLabel.visibility = View.GONE

            val cellLabel = holder.cell.findViewById<TextView>(R.id.cellLabel)
            cellLabel.text = curResource.title.capitalize()

            val phoneIcon = holder.cell.findViewById<TextView>(R.id.cellIcon)
            phoneIcon.visibility = View.GONE

            holder.cell.setOnClickListener {
                // A url is used over a file when both are set; with neither, the tap does nothing.
                if (!curResource.url.isNullOrBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(curResource.url))
                    ContextCompat.startActivity(context, intent, null)
                } else if (!curResource.file.isNullOrBlank()) {
                    val filePath = com.melrorel.campusshield.BASE_URL + com.melrorel.campusshield.PATH_TO_RESOURCES + curResource.file
                    displayFile(filePath)
                }
            }
        } else if (holder is CategoryViewHolder) {
            val categoryLabel = holder.cell.findViewById<TextView>(R.id.categoryLabel)
            categoryLabel.text = curResource.categoryName.capitalize()

            // The header background is derived from the primary color, and parseColor throws if
            // primaryColor is not a valid color string.
            holder.cell.setBackgroundColor(getOffsetGrey(Color.parseColor(primaryColor)))
        }
    }

    override fun getItemCount() = myDataset.size

    //open the file with a viewer picked by its extension
    private fun displayFile(fileUri: String) {
        try {
            val viewIntent = Intent(Intent.ACTION_VIEW)
            // The extension is everything from the last dot of the whole URL, lowercased, so
            // "guide.PDF" gives ".pdf". With no dot, lastIndexOf returns -1, substring throws, and
            // the catch below logs the exception.
            val lastIndex = fileUri.lastIndexOf(".")
            val type = fileUri.substring(lastIndex)
            when (type.toLowerCase()) {
                ".jpg", ".png", ".jpeg", ".bitmap" -> {
                    viewIntent.setDataAndType(Uri.parse(fileUri), "image/*")
                }
                ".csv", ".doc", ".txt", ".xml", ".docx" -> {
                    viewIntent.setDataAndType(Uri.parse(fileUri), "text/*")
                }
                ".3gp", ".mp4" -> {
                    viewIntent.setDataAndType(Uri.parse(fileUri), "video/*")
                }
                ".pdf" -> {
                    //PDFs are opened directly by URL
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fileUri))
                    ContextCompat.startActivity(context, intent, null)
                    // Returning here skips the CLEAR_TOP flag that is added for the other types.
                    return
                }
            }
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            ContextCompat.startActivity(context, viewIntent, null);
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
