/*
 * Opens RegistrationActivity in update mode with the stored name, email, phone and user id, and
 * uploads an image picked from the gallery as the profile picture. The pick result returns through
 * onActivityResult, which copies the image into the cache and sends it as a multipart part. On
 * success it stores the full picture URL in shared preferences, where showProfilePic reads it both
 * when the view is built and after an upload. onAttach sets the colour used by the buttons and
 * throws unless the host implements OnFragmentInteractionListener.
 */
package com.melrorel.campusshield.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.BASE_URL
import com.melrorel.campusshield.PATH_TO_PROFILE_PIC
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.registration.RegistrationActivity
import com.squareup.picasso.Picasso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.Okio

import java.io.File

import timber.log.Timber

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
/**
 * Matched in onActivityResult, which ignores any other request code.
 */
private const val REQUEST_PICK_PROFILE_PIC = 1778

/**
 * Profile page: opens the account update form and uploads and shows the profile picture.
 */
class ProfileFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null
    val apiService = MelroRelApiService.getMelroRelApi()

    /**
     * onAttach replaces this before onCreateView reads it.
     */
    private var primaryColor = APP_COLOR_PRIMARY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        showProfilePic(view.findViewById(R.id.profileImage))

        view.findViewById<Button>(R.id.buttonProfilePic).apply {
            setBackgroundColor(Color.parseColor(primaryColor))
            setTextColor(Color.WHITE)
            setOnClickListener {
                val pickImageIntent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                pickImageIntent.type = "image/*"
                // Started from the fragment so that the result comes back to this fragment's
                // onActivityResult.
                this@ProfileFragment.startActivityForResult(pickImageIntent, REQUEST_PICK_PROFILE_PIC)
            }
        }

        view.findViewById<Button>(R.id.buttonUpdateAccount).apply {
            setBackgroundColor(Color.parseColor(primaryColor))
            setTextColor(Color.WHITE)
            setOnClickListener {
                // RegistrationActivity fills its form from these extras and sends the user id with
                // the update.
                val sp = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                val intent = Intent(context, RegistrationActivity::class.java)
                intent.putExtra("isUpdatingAccount", true)
                intent.putExtra("currentAccountName", sp.getString(getString(R.string.full_name), ""))
                intent.putExtra("currentAccountEmail", sp.getString(getString(R.string.email), ""))
                intent.putExtra("currentAccountPhoneNumber", sp.getString(getString(R.string.phone), ""))
                // The extra key is the same resource string as the preference key; it is 0 when no
                // id is stored.
                intent.putExtra(getString(R.string.user_id), sp.getInt(getString(R.string.user_id), 0))
                startActivity(intent)
            }
        }

        return view
    }

    private fun showProfilePic(profileImage: ImageView) {
        // Without a context, sp and the URL are null and nothing is loaded.
        val sp = context?.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val profilePicUrl = sp?.getString(getString(R.string.profile_pic_url), "")
        // The blank default, meaning no picture is stored, leaves the image view as it is.
        if (!profilePicUrl.isNullOrBlank()) {
            Picasso.get().load(profilePicUrl).into(profileImage)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        val ctx = context
        // Returns on any other request, on a cancelled pick, on a missing uri, or once the
        // fragment is detached.
        if (requestCode != REQUEST_PICK_PROFILE_PIC || resultCode != Activity.RESULT_OK || uri == null || ctx == null) {
            return
        }

        // The picked image is copied into the cache so it can be sent as a file part.
        val mediaType = ctx.contentResolver.getType(uri) ?: "image/jpeg"
        // For example, "image/png" gives "png" and the file profile_pic.png; an unknown type falls
        // back to jpg.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mediaType) ?: "jpg"
        // A fixed name, so each pick overwrites the copy cached by the previous one.
        val file = File(ctx.cacheDir, "profile_pic.$extension")
        try {
            // openInputStream can return null; the !! turns that into an exception caught below,
            // which ends the upload.
            val source = Okio.buffer(Okio.source(ctx.contentResolver.openInputStream(uri)!!))
            val sink = Okio.buffer(Okio.sink(file))
            sink.writeAll(source)
            sink.close()
            source.close()
        } catch (e: Exception) {
            Timber.e(e.message)
            return
        }
        val requestFile = RequestBody.create(MediaType.parse(mediaType), file)
        // "profilePic" is the form field name the upload call sends the file under.
        val profilePic = MultipartBody.Part.createFormData("profilePic", file.name, requestFile)

        // ctx was captured above, so preferences are still written if the fragment detaches during
        // the upload.
        GlobalScope.launch(Dispatchers.Main) {
            val response = ApiResultHandler().safeApiCall(
                { apiService.uploadProfilePicAsync(profilePic).await() },
                "Error uploading profile picture"
            )

            // Nothing is stored unless the response reports success and carries a non-blank path.
            if (response != null && response.success && !response.profilePath.isNullOrBlank()) {
                with(ctx.getSharedPreferences(ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()) {
                    // Stores an absolute URL built by putting BASE_URL and PATH_TO_PROFILE_PIC in
                    // front of the returned path.
                    putString(ctx.getString(R.string.profile_pic_url), "$BASE_URL$PATH_TO_PROFILE_PIC${response.profilePath}")
                    apply()
                }
                // Once the fragment's view is destroyed, the new URL is only stored and shown on
                // the next onCreateView.
                this@ProfileFragment.view?.let { showProfilePic(it.findViewById(R.id.profileImage)) }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before onCreateView, so the buttons get this colour.
        primaryColor = AppColors(context).getAppColorPrimary()

        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ProfileFragment().apply {
                // Fragment arguments are kept when the fragment is recreated, and onCreate reads
                // them back.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
