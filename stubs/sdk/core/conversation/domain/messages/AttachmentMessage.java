// Stand-in for the Helpshift SDK core's file message (the SDK isn't served): a file in the conversation, and how
// much of it is on the device.
package sdk.core.conversation.domain.messages;

import com.helpshift.util.FileSizeUtils;

import sdk.core.conversation.view.model.MessageItem;

public class AttachmentMessage extends MessageItem {
    public enum DownloadState { DOWNLOAD_NOT_STARTED, DOWNLOADING, DOWNLOADED }

    public final String fileName;
    public final String contentType;
    public final String filePath;
    public final long size;
    public long downloadedBytes;
    public DownloadState downloadState;

    public AttachmentMessage(boolean fromAdmin, String fileName, String contentType, String filePath, long size, long downloadedBytes) {
        super(fromAdmin);
        this.fileName = fileName;
        this.contentType = contentType;
        this.filePath = filePath;
        this.size = size;
        this.downloadedBytes = downloadedBytes;
        downloadState = downloadedBytes >= size ? DownloadState.DOWNLOADED
                : downloadedBytes > 0 ? DownloadState.DOWNLOADING : DownloadState.DOWNLOAD_NOT_STARTED;
    }

    public String getFileSizeText() {
        return FileSizeUtils.formatSize(size);
    }

    public String getDownloadedSizeText() {
        return FileSizeUtils.formatSize(downloadedBytes);
    }

    public String getProgressText() {
        return getDownloadedSizeText() + " / " + getFileSizeText();
    }
}
