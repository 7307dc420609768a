// Stand-in for the Helpshift SDK core's message list modes (the SDK isn't served): all messages, or the texts only.
package sdk.core.conversation.view.model;

public enum LayoutMode { NONE, TEXT_ONLY }
