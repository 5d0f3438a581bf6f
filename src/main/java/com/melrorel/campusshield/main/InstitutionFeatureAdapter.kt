/*
 * Shows the institution's feature tiles in a RecyclerView and decides what a tap on each tile
 * does. Binding gives each tile a background and glyph color from primaryColor, then picks an icon
 * string by feature type, which item.icon can override through faMap. A tap on a "custom" tile
 * dials, calls or opens a URL. Other features first pass location, location-provider and
 * secure-pin checks as they apply, then send a local "feature-click" broadcast carrying the
 * feature and its label. Each tap records its position in selectedItem.
 */
package com.melrorel.campusshield.main

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.ContextCompat.startActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.faMap
import com.melrorel.campusshield.helpers.hasSecurePin
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.helpers.lightenColorBy
import com.melrorel.campusshield.models.InstitutionFeatures
import com.melrorel.campusshield.registration.SafetyPinActivity

import timber.log.Timber

/**
 * primaryColor goes through Color.parseColor on every bind, so it must be a string that method
 * accepts, such as "#1A73E8"; otherwise binding throws IllegalArgumentException.
 */
class InstitutionFeatureAdapter(private val myDataset: List<InstitutionFeatures>, private val primaryColor: String) :
        RecyclerView.Adapter<InstitutionFeatureAdapter.MyViewHolder>(){
    /**
     * The holder keeps the parent's context so binding and click handling can reach string
     * resources, permissions, dialogs and activity starts.
     */
    class MyViewHolder(val constraintLayout: ConstraintLayout, val context: Context) :
        RecyclerView.ViewHolder(constraintLayout){}

    /**
     * Holds the adapter position of the most recently tapped tile and stays null until the first
     * tap. It is set before any check runs, so it also records taps whose action is then refused
     * by a dialog.
     */
    var selectedItem: Int? = null

    /**
     * The inflated root is cast to ConstraintLayout, so cell_feature's top-level view must be one,
     * or the cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstitutionFeatureAdapter.MyViewHolder {
        val constraintLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_feature, parent, false) as ConstraintLayout
        return MyViewHolder( constraintLayout, parent.context )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val _sharedPref = holder.context.getSharedPreferences(
            holder.context.getString( R.string.preference_file_key ),
            Context.MODE_PRIVATE
        )
        val item = myDataset[position]
        val feature = item.feature

        val featureBox = holder.constraintLayout.findViewById<ConstraintLayout>( R.id.featureBox )
        val featureImage = holder.constraintLayout.findViewById<TextView>( R.id.featureImage )
        val featureLabel = holder.constraintLayout.findViewById<TextView>( R.id.featureLabel )
        featureLabel.text = item.label

        // Each bind builds a new drawable so that tiles never share one background instance.
        val drawable = GradientDrawable()
        drawable.cornerRadius = 10F
        if(item.invertedTileColor)
        {
            // Integer division makes the lightening step once every two positions: positions 0 and
            // 1 pass 0F, 2 and 3 pass 3F, and 4 and 5 pass 6F to lightenColorBy.
            drawable.setColor( lightenColorBy(
                Color.parseColor(primaryColor),
                (position / 2) * 3F
            ) )
            featureImage.setTextColor( Color.WHITE )
            featureLabel.setTextColor( Color.WHITE )
        }
        else
        {
            drawable.setColor(Color.WHITE)
            featureImage.setTextColor( Color.parseColor(primaryColor) )
        }
        featureBox.background = drawable

        // The icon is a string resource chosen from the feature name, and any unrecognised name
        // gets fa_circle. A "custom" tile shows the phone glyph when it has a phone number and the
        // browser glyph otherwise, which matches the branch the click handler takes.
        featureImage.text = when (feature) {
            "health" -> holder.context.getString(R.string.fa_head_side_brain)
            "custom" -> {
                if (item.phone.isNullOrBlank())
                    holder.context.getString(R.string.fa_browser)
                else
                    holder.context.getString(R.string.fa_phone)
            }
            "map" -> holder.context.getString(R.string.fa_map)
            "timer" -> holder.context.getString(R.string.fa_stopwatch)
            "tip" -> holder.context.getString(R.string.fa_eye)
            "assessment" -> holder.context.getString(R.string.fa_shield_virus)
            "bus" -> holder.context.getString(R.string.fa_bus)
            "resource" -> holder.context.getString( R.string.fa_folder )
            else -> holder.context.getString(R.string.fa_circle)
        }
        // A custom icon replaces the default only when faMap has a non-blank value for that key;
        // an unknown key leaves the feature-based glyph in place.
        if( !item.icon.isNullOrBlank()) {
            Timber.d( "Custom Icon? : "+item.icon )
            faMap[item.icon].takeIf { !it.isNullOrBlank() }?.let { featureImage.text = it }
        }

        // The listener captures this bind's position and item. Because each bind installs a new
        // listener, a recycled view always acts on the item it currently shows.
        featureBox.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                selectedItem = position
                Timber.d( "clicked "+myDataset[position].label)
                // For "custom", a phone number takes precedence over a URL, and a tile with
                // neither does nothing. This branch always returns, so custom tiles never send the
                // broadcast.
                if(feature == "custom")
                {
                    if(!item.phone.isNullOrBlank())
                    {
                        // ACTION_DIAL only opens the dialer with the number filled in and needs no
                        // permission. The ACTION_CALL path, which places the call immediately, is
                        // used only when CALL_PHONE is granted, and only after the user confirms
                        // in a dialog.
                        if(! isPermissionGranted( holder.context, Manifest.permission.CALL_PHONE) )
                        {
                            val dialIntent = Intent(Intent.ACTION_DIAL)
                            dialIntent.data =  Uri.parse("tel:${item.phone}")
                            holder.context.startActivity(dialIntent)
                        }
                        else
                        {
                            val builder = AlertDialog.Builder( holder.context )
                            builder.setMessage( myDataset[position].label + ": ${item.phone}")
                                    .setPositiveButton( holder.context.getString( R.string.dial ), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, id: Int) {
                                            val callIntent = Intent(Intent.ACTION_CALL)
                                            callIntent.setData(Uri.parse("tel:${item.phone}"));
                                            holder.context.startActivity(callIntent)
                                        }
                                    })
                                    .setNegativeButton( holder.context.getString( R.string.cancel ), object: DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, id: Int) {}
                                    })

                            // Create the AlertDialog object and show it.
                            val dialog = builder.create()
                            // These two calls leave Dial and Cancel as the only ways to close the
                            // dialog; a back press or an outside touch does not dismiss it.
                            dialog.setCancelable(false)
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.show()
                        }
                    }
                    else if (!item.url.isNullOrBlank())
                    {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.url))
                        holder.context.startActivity(intent)
                    }
                    return
                }
                else if( feature == "map" || feature == "bus" || feature == "timer" || feature == "tip") {
                    // "map", "bus", "timer" and "tip" need fine location permission. Without it,
                    // the user is offered the app's details settings page, and the tap ends there.
                    if (!isPermissionGranted(
                            holder.context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    ) {
                        val builder = AlertDialog.Builder(holder.context)
                        builder.setMessage(holder.context.getString(R.string.error_enable_location))
                            .setPositiveButton(
                                holder.context.getString(R.string.settings),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, id: Int) {
                                        val intent = Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts(
                                                "package",
                                                holder.context.packageName,
                                                null
                                            )
                                        )
                                        // NEW_TASK lets this start succeed even when the context
                                        // is not an Activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        ContextCompat.startActivity(holder.context, intent, null)
                                    }
                                })
                            .setNegativeButton(
                                holder.context.getString(R.string.cancel),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, id: Int) {}
                                })

                        // Create the AlertDialog object and show it.
                        val dialog = builder.create()
                        dialog.setCancelable(false)
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.show()
                        return
                    } else if (isGpsDisabled(holder.context)) {
                        // Permission is granted, but both location providers are off, so the user
                        // is offered the system location settings and the tap ends.
                        AlertDialog.Builder(holder.context)
                            .setMessage(R.string.error_enable_gps)
                            .setPositiveButton(
                                R.string.open_settings,
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, id: Int) {
                                        holder.context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                    }
                                }
                            )
                            .setNegativeButton(R.string.dismiss, null)
                            .show()
                        return
                    }
                }
                // "timer" also requires a secure PIN, and this check runs only after the location
                // checks pass. Accepting opens SafetyPinActivity in editing mode with the feature
                // and label as extras.
                if( feature == "timer" && !hasSecurePin( holder.context ) ) {
                    val builder = AlertDialog.Builder( holder.context )
                    builder.setMessage( holder.context.getString( R.string.must_set_secure_pin ))
                        .setPositiveButton( holder.context.getString( R.string.yes ), object: DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, id: Int) {
                                val intent = Intent( holder.context, SafetyPinActivity::class.java ).apply{
                                    putExtra( "isEditing", true)
                                    putExtra( "feature", feature )
                                    putExtra( "featureLabel", item.label )
                                }
                                startActivity(holder.context, intent, null)
                            }
                        })
                        .setNegativeButton( holder.context.getString( R.string.no ), object: DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, id: Int) {}
                        })

                    // Create the AlertDialog object and show it.
                    val dialog = builder.create()
                    dialog.setCancelable( false )
                    dialog.setCanceledOnTouchOutside( false )
                    dialog.show()
                    return
                }
                // The broadcast is reached by location features that passed every check and
                // directly by "health", "assessment", "resource" and any other non-custom feature.
                // Only receivers registered with LocalBroadcastManager in this process receive it.
                val intent = Intent( "feature-click" )
                intent.putExtra( "feature", feature)
                intent.putExtra( "featureLabel", item.label)
                LocalBroadcastManager.getInstance( holder.context )
                    .sendBroadcast( intent )
            }
        })
    }

    override fun getItemCount() = myDataset.size

    /**
     * Returns true only when both the GPS and the network providers are off. An exception from
     * isProviderEnabled counts as that provider being off; for example, GPS throwing while network
     * is on still returns false.
     */
    fun isGpsDisabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps_enabled = false
        var network_enabled = false
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }
        return !gps_enabled && !network_enabled
    }
}
