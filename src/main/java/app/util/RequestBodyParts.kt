package app.util

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** This JSON text as a multipart request's part. */
fun String.toRequestBodyPart(): RequestBody = toRequestBody("application/json".toMediaTypeOrNull())
