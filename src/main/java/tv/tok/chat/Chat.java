/*
 * Holds one row of the chats table as ChatManager.readChat read it. The object is immutable, so a
 * refresh produces a new Chat instead of changing this one.
 */
package tv.tok.chat;

/**
 * A group chat (a VFC: a room on the chat server's MUC service) as last known: its row id, the
 * room's name, description and member count.
 */
public class Chat {

    public enum Type {
        VFC
    }

    /**
     * The row's _id. Messages, chat listeners and message loaders are keyed by this id, not by the
     * vfc id.
     */
    private final int id;
    private final String vfcId;
    private final String name;
    private final String description;
    private final String coverUrl;
    private final int memberCount;
    private final boolean loaded;

    /**
     * Package-private, so only the chat package builds Chats, from database rows.
     */
    Chat(int id, String vfcId, String name, String description, String coverUrl, int memberCount, boolean loaded) {
        this.id = id;
        this.vfcId = vfcId;
        this.name = name;
        this.description = description;
        this.coverUrl = coverUrl;
        this.memberCount = memberCount;
        this.loaded = loaded;
    }

    public int getId() {
        return id;
    }

    /** The room's local name on the MUC service. */
    public String getVfcId() {
        return vfcId;
    }

    public Type getType() {
        // Always VFC, whatever the row holds.
        return Type.VFC;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getMemberCount() {
        return memberCount;
    }

    /** The room's details have been read from the server at least once. */
    public boolean isLoaded() {
        return loaded;
    }
}
