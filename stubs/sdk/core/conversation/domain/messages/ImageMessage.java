// Stand-in for the Helpshift SDK core's image message (the SDK isn't served): an image file in the conversation.
package sdk.core.conversation.domain.messages;

public class ImageMessage extends AttachmentMessage {
    public enum ImageState { DOWNLOAD_NOT_STARTED, THUMBNAIL_DOWNLOADING, THUMBNAIL_DOWNLOADED, IMAGE_DOWNLOADING, IMAGE_DOWNLOADED }

    public final ImageState imageState;

    public ImageMessage(boolean fromAdmin, String fileName, String contentType, String filePath, long size, long downloadedBytes) {
        super(fromAdmin, fileName, contentType, filePath, size, downloadedBytes);
        imageState = downloadState == DownloadState.DOWNLOADED ? ImageState.IMAGE_DOWNLOADED
                : downloadState == DownloadState.DOWNLOADING ? ImageState.IMAGE_DOWNLOADING : ImageState.DOWNLOAD_NOT_STARTED;
    }

    /** The image is its own thumbnail once any of it is here. */
    public String getThumbnailPath() {
        return downloadedBytes > 0 ? filePath : null;
    }

    public String getImagePath() {
        return imageState == ImageState.IMAGE_DOWNLOADED ? filePath : null;
    }

    public String getDownloadProgressText() {
        return (size == 0 ? 100 : downloadedBytes * 100 / size) + "%";
    }
}
