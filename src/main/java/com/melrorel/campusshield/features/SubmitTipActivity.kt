/*
 * Collects a tip message, an anonymity choice and photo or video attachments, then hands them to
 * TipService to send. Category, title and an optional call to action arrive as intent extras and
 * fill the header and the message hint. Camera, video capture and gallery picks come back through
 * onActivityResult to handleImage or handleVideo. Each result becomes a file URI plus a thumbnail
 * in the attachments list that the horizontal grid shows. On submit, any attachments are uploaded
 * first as multipart parts, and the returned attachmentIds go with the message to TipService
 * through submitTip. The outcome comes back as a "tip-response" local broadcast, which is received
 * only between onResume and onPause and shows a dialog that closes the screen.
 */
package com.melrorel.campusshield.features

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.R
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.accessories.SpinnerFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.correctImageOrientations
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.models.Attachment
import com.melrorel.campusshield.models.AttachmentResponse
import com.melrorel.campusshield.services.TipService
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import okio.Okio

import timber.log.Timber

/**
 * Screen for writing and sending one tip; its fields carry the intent extras, the capture state
 * and the attachment list between the click handlers, the activity-result callbacks and the
 * upload.
 */
class SubmitTipActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: GridLayoutManager

    /**
     * Stays empty unless the intent carries extras; with extras it falls back to the title string
     * resource.
     */
    private var tipTitle: String = ""
    /**
     * Stays 0 when there are no extras, and getInt also gives 0 when the key is missing.
     */
    var categoryId: Int = 0
    var categoryName: String = ""
    var isCallToAction: Boolean = false
    /**
     * When null the message hint is left as it is.
     */
    var callToAction: String? = null
    /**
     * Filled from the upload result just before submitTip; when there are no attachments it keeps
     * its current value, "" at first, and that value is sent.
     */
    var attachmentIds: String = ""
    /**
     * Set as a side effect of createImageFile; handleImage reads it when the camera result has no
     * intent, so a file must have been created before that path runs.
     */
    lateinit var currentPhotoPath: String
    private val apiService = MelroRelApiService.Factory.getMelroRelApi()

    /**
     * Multipart parts built from attachments on each submit; they are cleared first so earlier
     * parts don't pile up.
     */
    var parts: MutableList<MultipartBody.Part> = mutableListOf()
    /**
     * The same list instance is passed to TipAttachmentAdapter, so adding here and then calling
     * notifyDataSetChanged updates the grid.
     */
    var attachments: MutableList<Attachment> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.tag("SubmitTip")
        setContentView(R.layout.activity_submit_tip)

        // The spinner overlay stays hidden until a submit begins.
        val spinnerView: ConstraintLayout = findViewById(R.id.spinnerBackground)
        spinnerView.visibility = View.GONE

        // The primary color is a string that is parsed with Color.parseColor each time it is used;
        // a string that parseColor rejects throws IllegalArgumentException.
        val appColorPrimary = AppColors(this).getAppColorPrimary()

        val headerView: ConstraintLayout = findViewById(R.id.headerSubmitTip)
        headerView.setBackgroundColor(Color.parseColor(appColorPrimary))

        val tipCamera: Button = findViewById(R.id.tipCamera)
        tipCamera.setTextColor(Color.parseColor(appColorPrimary))

        val thumbRecycler: RecyclerView = findViewById(R.id.thumbRecyclerView)
        thumbRecycler.setBackgroundColor(getOffsetGrey(Color.parseColor(appColorPrimary)))

        // Tint lists need API 21, so on older devices the checkbox and message field keep their
        // default colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val checkBoxAnonymous: CheckBox = findViewById(R.id.checkBoxAnonymous)
            checkBoxAnonymous.buttonTintList = ColorStateList.valueOf(Color.parseColor(appColorPrimary))
            val tipMessage: EditText = findViewById(R.id.tipMessage)
            tipMessage.backgroundTintList = ColorStateList.valueOf(Color.parseColor(appColorPrimary))
        }

        val extras = intent.extras
        if (extras != null) {
            categoryId = extras.getInt("categoryId")
            // A missing name falls back to the "other" category string.
            categoryName = extras.getString("categoryName") ?: getString(R.string.category_other)
            tipTitle = extras.getString("tipTitle") ?: getString(R.string.title_tip)
            isCallToAction = extras.getBoolean("isCallToAction")
            callToAction = extras.getString("callToAction")
        }

        if (callToAction != null) {
            val tipMessage: EditText = findViewById(R.id.tipMessage)
            // The call to action is put in front of the layout's hint; for example, "Describe"
            // with the hint "your tip" gives "Describe your tip".
            tipMessage.hint = "$callToAction ${tipMessage.hint}"
        }

        val categoryNameLabel: TextView = findViewById(R.id.labelCategoryName)
        categoryNameLabel.text = categoryName

        val headerLabel: TextView = findViewById(R.id.submitTipLabel)
        headerLabel.text = tipTitle

        viewAdapter = TipAttachmentAdapter(attachments)
        // Span count 1 with horizontal orientation gives a single row of thumbnails that scrolls
        // sideways.
        viewManager = GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false)

        recyclerView = findViewById<RecyclerView>(R.id.thumbRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        val submitButton: Button = findViewById(R.id.tipSubmit)
        submitButton.setBackgroundColor(Color.parseColor(appColorPrimary))
        submitButton.setTextColor(Color.WHITE)
        submitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The button is disabled at once to block double submits. It is enabled again only
                // on an empty message or a failed upload. On success it stays off until the
                // response dialog finishes the activity.
                findViewById<Button>(R.id.tipSubmit).isEnabled = false
                val tipMessage = findViewById<EditText>(R.id.tipMessage)
                // Only an exactly empty message is rejected; a message of spaces passes.
                if (tipMessage.text.toString() == "") {
                    val validationMessage = getString(R.string.tip_message_required)
                    showSnackBar(validationMessage)

                    findViewById<Button>(R.id.tipSubmit).isEnabled = true
                    return
                }

                val spinnerView: ConstraintLayout = findViewById(R.id.spinnerBackground)
                spinnerView.visibility = View.VISIBLE

                val spinnerFragment = SpinnerFragment.newInstance(appColorPrimary, "#99FFFFFF")
                supportFragmentManager.beginTransaction()
                    .replace(R.id.spinnerView, spinnerFragment)
                    .commit()

                if (attachments.size > 0) {
                    // The parts are built afresh on each submit, so a retry uploads each
                    // attachment once.
                    parts.clear()
                    for (attachment in attachments) {
                        parts.add(prepareFilePart("attachments", attachment.uri))
                    }

                    // Dispatchers.Main resumes the coroutine on the main thread after the awaited
                    // upload, so the views below can be touched directly.
                    GlobalScope.launch(Dispatchers.Main) {
                        val uploadResult = ApiResultHandler().safeApiCall(
                            call = {
                                val attachmentType = MultipartBody.Part.createFormData("attachmentType", "Tip")
                                apiService.uploadFilesAsync(parts, attachmentType).await()
                            },
                            errorMessage = "Could not submit attachments",
                        )

                        // A null result or blank IDs means the upload gave nothing to link. The
                        // tip is not sent, the spinner goes, an error is shown, and the user can
                        // press submit again.
                        if (uploadResult?.attachmentIds.isNullOrBlank()) {
                            spinnerView.visibility = View.GONE
                            showSnackBar(getString(R.string.error_no_network))
                            findViewById<Button>(R.id.tipSubmit).isEnabled = true
                            return@launch
                        }

                        // The blank check above has already passed, so a non-blank ID string is
                        // stored here.
                        attachmentIds = uploadResult?.attachmentIds ?: ""
                        submitTip()
                    }
                } else {
                    // With no attachments the tip goes straight to the service without an upload.
                    submitTip()
                }
            }
        })

        val cameraButton: Button = findViewById(R.id.tipCamera);

        cameraButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Three choices: a new photo, a new video, or saved media from the gallery. Each
                // path checks its own permissions before starting.
                val builder = AlertDialog.Builder(this@SubmitTipActivity)
                builder.setTitle(getString(R.string.tip_attach_photo_or_video))
                    .setPositiveButton(getString(R.string.new_photo), DialogInterface.OnClickListener { _, _ ->
                        dispatchTakePictureIntent()
                    })
                    .setNegativeButton(getString(R.string.new_video), DialogInterface.OnClickListener { _, _ ->
                        dispatchTakeVideoIntent()
                    })
                    .setNeutralButton(getString(R.string.saved_photo_video), DialogInterface.OnClickListener { _, _ ->
                        pickMedia()
                    }).create().show()
            }
        })

        // In right-to-left layouts the exit control shows the right-pointing chevron glyph
        // instead.
        if (resources.getBoolean(R.bool.is_right_to_left)) {
            findViewById<TextView>(R.id.exitTip).text = getString(R.string.fa_chevron_right)
        }

        // Leaving this way sends nothing; any upload already started keeps running.
        findViewById<TextView>(R.id.exitTip).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        val sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // Registered on each resume and unregistered in onPause, so a response that arrives while
        // the screen is paused does not reach this activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("tip-response"));

        val institutionHeaderLogo = sharedPreferences.getString(getString(R.string.institution_logo_url), "")
        // The header logo is loaded only when a non-blank URL is stored in preferences.
        if (!institutionHeaderLogo.isNullOrBlank()) {
            Picasso.get().load(institutionHeaderLogo).into(findViewById<ImageView>(R.id.submitTipHeaderLogo))
        }
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    /**
     * Handles the service's result. A non-blank sessionId counts as success; anything else shows
     * the network error. Both dialogs close the activity when continue is pressed.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val sessionId = intent.getStringExtra("sessionId")
            val sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val institutionSettings = sharedPreferences?.getString(getString(R.string.institution_settings), "")
            val store = Store()
            store.deserializeInstitutionSettings(institutionSettings)
            if (!sessionId.isNullOrBlank()) {
                val tipSubmittedAlert = AlertDialog.Builder(this@SubmitTipActivity)
                    .setTitle(getString(R.string.tip_submitted_successfully))
                    .setPositiveButton(getString(R.string.continue_text), DialogInterface.OnClickListener { _, _ ->
                        finish()
                    })
                    .create();

                // The dialog can't be dismissed by back or an outside tap, so the only way out is
                // continue, which finishes the activity.
                tipSubmittedAlert.setCancelable(false);
                tipSubmittedAlert.setCanceledOnTouchOutside(false);

                tipSubmittedAlert.show()
            } else {
                val networkErrorAlert = AlertDialog.Builder(this@SubmitTipActivity)
                    .setTitle(getString(R.string.error_no_network))
                    .setPositiveButton(getString(R.string.continue_text), DialogInterface.OnClickListener { _, _ ->
                        finish()
                    })
                    .create();

                networkErrorAlert.setCancelable(false);
                networkErrorAlert.setCanceledOnTouchOutside(false);

                networkErrorAlert.show()
            }
        }
    }

    /**
     * Reads the message and the checkbox at call time, so edits made during an upload are
     * included. The service sends the tip, and the reply comes back through mMessageReceiver.
     */
    fun submitTip() {
        val tipService = Intent(this, TipService::class.java).apply {
            val tipMessage = findViewById<EditText>(R.id.tipMessage)
            putExtra("message", tipMessage.text.toString())

            val checkBoxAnonymous = findViewById<CheckBox>(R.id.checkBoxAnonymous)
            putExtra("anonymous", checkBoxAnonymous.isChecked)
            putExtra("categoryName", categoryName)
            putExtra("categoryId", categoryId)
            putExtra("attachmentIds", attachmentIds)
        }
        startService(tipService)
    }

    /**
     * Gallery access is gated on WRITE_EXTERNAL_STORAGE. Without it, the permission is requested
     * under code 11116, and onRequestPermissionsResult calls this method again once it is granted.
     */
    fun pickMedia() {
        if (!isPermissionGranted(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 11116)
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.media_type))
                .setPositiveButton(getString(R.string.photo), DialogInterface.OnClickListener { _, _ ->
                    launchMediaPicker(false)
                })
                .setNeutralButton(getString(R.string.video), DialogInterface.OnClickListener { _, _ ->
                    launchMediaPicker(true)
                })
                .create()
                .show()
        }
    }

    /**
     * The MIME type narrows the picker to images or videos. If no installed activity can handle
     * the intent, nothing happens and no message is shown.
     */
    private fun launchMediaPicker(video: Boolean) {
        val pickMediaIntent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickMediaIntent.type = if (video) "video/*" else "image/*"
        if (pickMediaIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(pickMediaIntent, REQUEST_PICK)
        }
    }

    /**
     * Request codes that onActivityResult uses to tell photo capture, video capture and gallery
     * picks apart.
     */
    val REQUEST_IMAGE_CAPTURE = 1775
    val REQUEST_VIDEO_CAPTURE = 1776
    val REQUEST_PICK = 1777
    /**
     * FileProvider URI of the last camera output file; handleImage falls back to it when the
     * result intent has no data URI.
     */
    private var tempPhotoUri: Uri? = null

    /**
     * Needs CAMERA, requested under code 11114. It creates an empty JPEG file in the app's
     * pictures folder and wraps it with FileProvider. It passes it as EXTRA_OUTPUT so the camera
     * writes the full image there, and the grant flags let the camera app read and write that URI.
     */
    fun dispatchTakePictureIntent() {
        if (!isPermissionGranted(this, android.Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), 11114)
        } else {
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                takePictureIntent.resolveActivity(packageManager)?.also {
                    val photoFile: File? = try {
                        createImageFile()
                    } catch (ex: IOException) {
                        // Error occurred while creating the File
                        null
                    }

                    // If the file can't be created, photoFile is null and the camera is not
                    // started, with no message to the user.
                    photoFile?.also {
                        val photoURI: Uri = FileProvider.getUriForFile(
                            this,
                            getString(R.string.file_authority),
                            it
                        )

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        tempPhotoUri = photoURI

                        takePictureIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION

                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                    }
                }
            }
        }
    }

    /**
     * Both CAMERA and WRITE_EXTERNAL_STORAGE must be held, or both are requested together under
     * code 11115. The camera app chooses where the video goes and returns its URI in the result
     * data.
     */
    fun dispatchTakeVideoIntent() {
        if (!isPermissionGranted(this, android.Manifest.permission.CAMERA) || !isPermissionGranted(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 11115)
        } else {
            Intent(MediaStore.ACTION_VIDEO_CAPTURE).also { takeVideoIntent ->
                takeVideoIntent.resolveActivity(packageManager)?.also {
                    startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                handleImage(data, true)
            } else if (requestCode == REQUEST_VIDEO_CAPTURE) {
                handleVideo(data)
            } else if (requestCode == REQUEST_PICK) {
                val uri = data?.data
                if (uri.toString().contains("image")) {
                    handleImage(data, false)
                } else if (uri.toString().contains("video")) {
                    handleVideo(data)
                }
            }
        }
    }

    /**
     * Turns a capture or pick into a file URI, checks the extension, decodes the bitmap and adds a
     * thumbnail attachment. Each failure returns without adding anything.
     */
    private fun handleImage(data: Intent?, newlyCaptured: Boolean) {
        // Set when the image was read from currentPhotoPath and needs its orientation corrected
        var fromPhotoPath = false
        var uri: Uri? = null

        // With EXTRA_OUTPUT the camera may return no intent, so the file made in createImageFile
        // is used. fromPhotoPath marks it for orientation correction.
        if (data == null) {
            fromPhotoPath = true
            Timber.d(currentPhotoPath)
            val file = File(currentPhotoPath)
            uri = Uri.fromFile(file)
        } else {
            uri = data.data
            if (uri == null) {
                // A result intent without a data URI falls back to the FileProvider URI saved when
                // the camera was launched.
                uri = tempPhotoUri
            }
        }

        if (uri == null) {
            return
        }

        // For gallery picks, the MediaStore DATA path is tried first to turn the content URI into
        // a file URI.
        if (!newlyCaptured) {
            val picturePath = getFilePathFromContentUri(uri, contentResolver)
            // A provider that gives no path leaves the content URI, which is copied below.
            if (picturePath != null) {
                val file = File(picturePath)
                uri = Uri.fromFile(file)
            }
        }

        // A content URI that is still left, such as the camera's FileProvider URI, is copied into
        // a new temp file. createImageFile also overwrites currentPhotoPath here. If the copy
        // fails, the content URI is kept and goes on to the extension check.
        if (uri?.scheme == ContentResolver.SCHEME_CONTENT) {
            val newFile: File = createImageFile()
            val file = saveContentToFile(uri!!, newFile)
            if (file != null) {
                uri = Uri.fromFile(file)
            }
        }

        if (uri != null) {
            var valid = false
            // The extension test looks for a case-insensitive substring anywhere in the URI text.
            // For example, ".../photo.JPG" passes, while ".../photo.heic" is rejected with a
            // snackbar.
            if (uri.toString().contains(".png", true)) {
                valid = true
            } else if (uri.toString().contains(".jpg", true)) {
                valid = true
            } else if (uri.toString().contains(".jpeg", true)) {
                valid = true
            }

            if (!valid) {
                val validationMessage = getString(R.string.tip_media_required_types)
                showSnackBar(validationMessage)
                return
            }

            try {
                var bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                Timber.d(bitmap.toString())

                if (fromPhotoPath) {
                    // Orientation is corrected only for the image read back from currentPhotoPath;
                    // copies and picked files are used as decoded.
                    bitmap = correctImageOrientations(currentPhotoPath, bitmap)
                }

                // Scaled to exactly 175×200 without filtering, whatever the source's aspect ratio.
                // The full-size file URI is kept for the upload in prepareFilePart.
                val bitmapResized = Bitmap.createScaledBitmap(bitmap, 175, 200, false)
                attachments.add(Attachment("image", bitmapResized, uri))
                viewAdapter.notifyDataSetChanged()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Needs a result URI that MediaStore can map to a file path. A micro-kind thumbnail is
     * generated from that file, and the video is attached only if a thumbnail could be made.
     */
    private fun handleVideo(data: Intent?) {
        if (data == null) {
            return
        }

        Timber.d("handle video")
        val videoUri = data.data
        if (videoUri != null) {
            Timber.d(videoUri.toString())
            // A provider that gives no path leaves the video unattached.
            val videoPath = getFilePathFromContentUri(videoUri, contentResolver) ?: return
            val videoFile = File(videoPath)
            // This file URI hides the content URI above, so the attachment stores a file: URI,
            // which prepareFilePart needs.
            val videoUri = Uri.fromFile(videoFile)

            val thumbBitmap = ThumbnailUtils.createVideoThumbnail(videoUri.path, MediaStore.Images.Thumbnails.MICRO_KIND)
            if (thumbBitmap != null) {
                attachments.add(Attachment("video", thumbBitmap, videoUri))
                viewAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Creates a uniquely named empty file, "JPEG_<timestamp>_<random>.jpg", in the app-specific
     * pictures folder. If that folder is unavailable (null), File.createTempFile uses the system
     * temp folder. The file's path is also stored in currentPhotoPath.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        ).apply {
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Long snackbar anchored on the tipView layout; its "Action" button has no listener, so
     * tapping it only dismisses the bar.
     */
    fun showSnackBar(message: String) {
        Snackbar.make(findViewById(R.id.tipView), message, Snackbar.LENGTH_LONG)
            .setAction("Action", null).show()
    }

    /**
     * Each request code retries the action that asked for the permission once it is granted. On
     * denial, a snackbar appears only when Android would not show a rationale, which includes the
     * case where the user chose not to be asked again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            11116 -> {
                if (isPermissionGranted(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    pickMedia()
                } else {
                    if (isUserCheckNeverAskAgain(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        val errorMessage = getString(R.string.external_storage_permission_required)
                        showSnackBar(errorMessage)
                    }
                }
            }
            11114 -> {
                if (isPermissionGranted(this, android.Manifest.permission.CAMERA)) {
                    dispatchTakePictureIntent()
                } else {
                    if (isUserCheckNeverAskAgain(android.Manifest.permission.CAMERA)) {
                        val errorMessage = getString(R.string.camera_permission_required)
                        showSnackBar(errorMessage)
                    }
                }
            }
            11115 -> {
                if (isPermissionGranted(this, android.Manifest.permission.CAMERA) &&
                        isPermissionGranted(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && requestCode == 11115) {
                    dispatchTakeVideoIntent()
                } else {
                    // For the video pair, one permission blocked from further asking is enough to
                    // show the combined message.
                    if (isUserCheckNeverAskAgain(android.Manifest.permission.CAMERA) ||
                        isUserCheckNeverAskAgain(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        val errorMessage = getString(R.string.external_storage_and_camera_permission_required)
                        showSnackBar(errorMessage)
                    }
                }
            }
        }
    }

    /**
     * True when the system would not show a rationale for the permission. This happens after
     * "don't ask again", but also in other cases the platform decides.
     */
    private fun isUserCheckNeverAskAgain(permission: String) = !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)

    /**
     * Asks the content provider for the MediaStore DATA column of the URI to get a file system
     * path.
     */
    private fun getFilePathFromContentUri(selectedUri: Uri, contentResolver: ContentResolver): String? {
        val filePath: String?
        val filePathColumn = arrayOf(MediaStore.MediaColumns.DATA)

        val cursor = contentResolver.query(selectedUri, filePathColumn, null, null, null)
        val hasRow = cursor?.moveToFirst() == true

        val columnIndex = cursor?.getColumnIndex(filePathColumn[0]) ?: -1
        // Returns null when the query gives no cursor, no row or no DATA column.
        filePath = if (hasRow && columnIndex >= 0) cursor?.getString(columnIndex) else null
        // The cursor is closed on every path that returns normally, including those with no row or
        // no column.
        cursor?.close()
        return filePath
    }

    /**
     * Streams the URI's content into the given file with Okio and returns that file. It returns
     * null if opening or copying throws.
     */
    private fun saveContentToFile(uri: Uri, file: File): File? {
        try {
            val inputStream = contentResolver.openInputStream(uri)
            val source = Okio.buffer(Okio.source(inputStream))

            val sink = Okio.buffer(Okio.sink(file))
            sink.writeAll(source)

            sink.close()
            return file
        } catch (e: java.io.FileNotFoundException) {
            e.printStackTrace()
            return null
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Builds one multipart form part named partName, using the file's name as the upload file
     * name. fileUri.path is read as a local path, so the URI must be a file: URI like those
     * handleImage and handleVideo store.
     */
    fun prepareFilePart(partName: String, fileUri: Uri): MultipartBody.Part {
        val file = File(fileUri.path!!)
        val mediaType = contentResolver.getType(fileUri)
        // When the resolver returns no type, the "unknown" fallback is not a valid type/subtype,
        // so MediaType.parse returns null and the part is sent without a content type.
        val requestFile = RequestBody.create(MediaType.parse(mediaType ?: "unknown"), file)

        return MultipartBody.Part.createFormData(partName, file.name, requestFile)
    }
}
