package com.gardafen.members.sdk.api

/**
 * Files that are sent to and received from the backend.
 */
class ResponseFile {

    /**
     * The file kinds the backend accepts, each with its lowercase extension and its content type.
     */
    enum class Extensions(val ext: String, private val contentType: String) {
        PNG("png", "image/png"),
        GIF("gif", "image/gif"),
        JPG("jpg", "image/jpeg"),
        JPEG("jpeg", "image/jpeg"),
        PDF("pdf", "application/pdf"),
        DOC("doc", "application/msword"),
        DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        XLS("xls", "application/vnd.ms-excel"),
        XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        MP3("mp3", "audio/mpeg"),
        MP4("mp4", "video/mp4"),
        WAV("wav", "audio/wav"),
        M4A("m4a", "audio/mp4"),
        AAC("aac", "audio/aac");

        fun getContentType(): String = contentType

        companion object {
            /**
             * The kind whose extension is exactly [extension] (lowercase, without the dot), or
             * null for one that is not known.
             */
            @JvmStatic
            fun findByExtension(extension: String?): Extensions? =
                values().firstOrNull { it.ext == extension }
        }
    }
}
