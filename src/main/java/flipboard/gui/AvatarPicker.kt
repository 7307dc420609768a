/*
 * Lets the user set, replace or clear their avatar by tapping an ImageView. A tap opens a choice
 * dialog with camera capture, gallery pick and, when a URL is known, removal. Camera and gallery
 * results go to uploadImage, which loads a 256x256 bitmap, rotates camera shots using their EXIF
 * orientation, encodes the bitmap as JPEG and posts it to the flap network. A successful upload
 * stores the returned URL through setPhotoUrl, which keeps photoUrl and the displayed image in
 * step, and finish then dismisses the dialog by its tag and calls onChooseComplete. Closing the
 * dialog without a choice also reaches finish, with false.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import core.res.R
import app.util.AppUtils
import app.util.ScreenUtil
import app.util.rx.DisposableSubscriber
import flipboard.activities.BaseActivity
import flipboard.gui.dialog.FLChoiceDialogFragment
import flipboard.gui.dialog.FLDialogListenerAdapter
import flipboard.model.FlapObjectResult
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream

/**
 * A component responsible for uploading an image in order to
 * use it as a profile picture.
 */
class AvatarPicker(private val flipboardActivity: BaseActivity, private val imageView: ImageView, private val onChooseComplete: () -> Unit = {}) {

    // Null when the flipboard account has no avatar, empty after the user removes the photo,
    // otherwise the URL returned by the last successful upload.
    private var photoUrl: String? = null

    init {
        // With no flipboard account the URL is null, so the placeholder is shown.
        val account: Account? = FlipboardManager.instance.user.findAccount("flipboard")
        // Display the current avatar or the add-photo placeholder
        setPhotoUrl(account?.avatarImageURL)
        imageView.setOnClickListener {
            showSourceDialog()
        }
    }

    /**
     * The URL provided by the server for the avatar.
     */
    fun getPhotoUrl(): String? = photoUrl

    private fun showSourceDialog() {
        // The list is rebuilt on each tap, so the remove entry reflects the current photoUrl.
        val options = mutableListOf<ActionItem>()
        options.add(ActionItem.ActionItemWithIds(R.string.take_photo, R.drawable.camera) {
            // A timestamped name gives each capture its own file; if the file can't be created,
            // this option does nothing.
            val photoFile = ScreenUtil.createFile(flipboardActivity, "avatar_images", "${System.currentTimeMillis()}.jpg")
            if (photoFile != null) {
                val authority = flipboardActivity.getString(R.string.share_file_provider_authorities)
                val fileUri = FileProvider.getUriForFile(flipboardActivity, authority, photoFile)
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                }
                // The camera app writes through the FileProvider URI, so every package that can
                // handle the capture intent gets read and write access to it.
                val resInfoList = flipboardActivity.packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
                resInfoList.map { it.activityInfo.packageName }.forEach {
                    flipboardActivity.grantUriPermission(it, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                // The callback first revokes the grants whatever the result. It uploads only on
                // RESULT_OK, passing the file path so the EXIF orientation can be read.
                flipboardActivity.startForResult(takePictureIntent, 123) { _: Int, resultCode: Int, _: Intent? ->
                    flipboardActivity.revokeUriPermission(fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resultCode == Activity.RESULT_OK) {
                        uploadImage(fileUri, photoFile.absolutePath)
                    }
                }
            }
        })
        options.add(ActionItem.ActionItemWithIds(R.string.choose_existing_photo, R.drawable.photos) {
            val gallery = Intent().apply {
                flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                type = "image/*"
                action = Intent.ACTION_GET_CONTENT
            }
            flipboardActivity.startForResult(gallery, 124) { _: Int, resultCode: Int, data: Intent? ->
                if (resultCode == Activity.RESULT_OK) {
                    // Gallery results give only a content URI, so no path is passed and no EXIF
                    // rotation happens; a missing data URI makes uploadImage return early.
                    uploadImage(data?.data, null)
                }
            }
        })
        if (photoUrl != null) {
            options.add(ActionItem.ActionItemWithIds(R.string.remove_photo, R.drawable.icon_remove) {
                // The empty string makes setPhotoUrl show the placeholder, and getPhotoUrl returns
                // "" rather than null.
                setPhotoUrl("")
                finish(true)
            })
        }
        val dialog = FLChoiceDialogFragment()
        dialog.setTitleRes(R.string.compose_screen_pick_source)
        dialog.setAdapter(object : RecyclerView.Adapter<OptionViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
                return OptionViewHolder(parent)
            }

            override fun getItemCount(): Int {
                return options.size
            }

            override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
                holder.bind(options[position])
            }
        })
        // Any dismissal of the dialog reports completion, without dismissing again.
        dialog.setListener(object : FLDialogListenerAdapter() {
            override fun onDismiss(dialog: DialogFragment) {
                finish(false)
            }
        })
        // finish looks the dialog up by this same tag, so the two strings must match.
        dialog.show(flipboardActivity.supportFragmentManager, "dialog_avatar_chooser_source")
    }

    private fun setPhotoUrl(url: String?) {
        this.photoUrl = url
        // The blank check covers both a missing avatar and the empty value set by removal.
        if (url.isNullOrBlank()) {
            imageView.setImageResource(R.drawable.ic_add_a_photo_circle)
        } else {
            ImageLoader.with(flipboardActivity).circle().placeholder(R.drawable.ic_add_a_photo_circle).load(url).into(imageView)
        }
    }

    private fun finish(dismissChild: Boolean) {
        if (dismissChild) {
            // Only a FLChoiceDialogFragment under the tag is dismissed; if nothing is found, only
            // the callback runs.
            val fragment = flipboardActivity.supportFragmentManager.findFragmentByTag("dialog_avatar_chooser_source")
            if (fragment is FLChoiceDialogFragment) {
                fragment.dismiss()
            }
        }
        onChooseComplete()
    }

    private fun uploadImage(uri: Uri?, filePath: String?) {
        // Null or blank URIs, such as a gallery result with no data, are ignored silently.
        if (uri == null || uri.toString().isBlank()) {
            return
        }

        AppUtils.applySchedulers(ImageLoader.with(flipboardActivity).load(uri.toString()).asBitmap(256, 256))
                .subscribe(object : DisposableSubscriber<Bitmap>() {
                    override fun onNext(source: Bitmap) {
                        // Only showing the progress dialog is posted to the main thread; rotation
                        // and compression below run on whichever thread delivers onNext.
                        FlipboardManager.instance.postOnMainThread {
                            flipboardActivity.newProgressBuilder().show()
                        }
                        // Fix image orientation using the image's EXIF metadata
                        var bitmapFinal = source
                        if (filePath != null) {
                            val exifInterface = ExifInterface(filePath)
                            // A missing tag yields 0 and leaves the bitmap as is. Of the EXIF
                            // values, 6, 3 and 8 are the plain 90, 180 and 270 degree rotations,
                            // and mirrored values are left unchanged.
                            val orientation = exifInterface.getAttributeInt("Orientation", 0)

                            bitmapFinal = when (orientation) {
                                6 -> rotateBitmap(bitmapFinal, 90f)
                                3 -> rotateBitmap(bitmapFinal, 180f)
                                8 -> rotateBitmap(bitmapFinal, 270f)
                                else -> bitmapFinal
                            }
                        }

                        val stream = ByteArrayOutputStream()
                        // Quality 85 keeps the JPEG small; the bytes are sent with an image/jpeg
                        // media type.
                        bitmapFinal.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                        val byteArray = stream.toByteArray()

                        val flapNetwork = FlipboardManager.instance.flapNetwork
                        val uploadRequest = flapNetwork.uploadAvatarImage(byteArray.toRequestBody("image/jpeg".toMediaTypeOrNull()))
                        // The request runs on the IO scheduler and results arrive on the main
                        // thread, so the view and dialog calls below touch the UI safely.
                        AppUtils.observeOnMain(AppUtils.subscribeOnIo(uploadRequest)).subscribe(object : DisposableSubscriber<FlapObjectResult<String>>() {
                            override fun onNext(response: FlapObjectResult<String>) {
                                // The server's URL replaces photoUrl and is loaded into the view
                                // as a circle.
                                setPhotoUrl(response.result)
                                flipboardActivity.dismissProgressDialog()
                                finish(true)
                            }

                            // On upload failure only the progress dialog closes; no error is
                            // shown, photoUrl stays unchanged and the chooser stays open.
                            override fun onError(e: Throwable) {
                                flipboardActivity.dismissProgressDialog()
                            }
                        })
                    }

                    // Covers failures while loading the bitmap, shown as a bad-image error.
                    override fun onError(e: Throwable) {
                        FlipboardManager.instance.postOnMainThread {
                            flipboardActivity.dismissProgressDialog()
                            flipboardActivity.dialogHelper.showError(flipboardActivity.getString(R.string.upload_bad_image))
                        }
                    }
                })
    }

    // Rotates about the origin, and createBitmap's matrix form shifts the output back into bounds;
    // for 90 or 270 degrees the size swaps, so 256x192 becomes 192x256. Filtering is on to smooth
    // the result.
    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    // Inner so each row's action can reach the picker's methods through the option lambdas.
    private inner class OptionViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.avatar_chooser_option_row, parent, false)) {

        private val icon: ImageView = itemView.findViewById(R.id.avatar_chooser_option_row_icon)
        private val label: TextView = itemView.findViewById(R.id.avatar_chooser_option_row_text)
        var option: ActionItem? = null
            private set

        init {
            itemView.setOnClickListener {
                // An unbound row has no option and ignores clicks.
                option?.action?.invoke()
            }
        }

        fun bind(option: ActionItem?) {
            this.option = option
            // Only ActionItemWithIds rows are drawn: firstId is the label string and secondId the
            // icon drawable, as built in showSourceDialog. Other item types keep whatever a
            // recycled row last showed.
            if (option is ActionItem.ActionItemWithIds) {
                icon.setImageResource(option.secondId)
                label.setText(option.firstId)
            }
        }

    }

}
