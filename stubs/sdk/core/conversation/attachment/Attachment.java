// Stand-in for the Helpshift SDK core's attachment (the SDK isn't served): a picked file.
package sdk.core.conversation.attachment;

public class Attachment {
    public String url;
    public String name;
    public Long size;
}
