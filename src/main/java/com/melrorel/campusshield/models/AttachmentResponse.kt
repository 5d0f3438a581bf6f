/*
 * Wraps the attachment ids, carried together in one string field.
 */
package com.melrorel.campusshield.models

data class AttachmentResponse(
  val attachmentIds: String
)
