/*
 * Describes and serializes a request to delete one message, identified by its id, from the
 * conversation with a jid. The constructor takes the type, jid and id, the getters expose them,
 * and toXML writes them as attributes of an empty delete-message element in the tok:chat-delete
 * namespace.
 */
package tv.tok.xmpp.chatdelete;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Message extension of the form:
 * <p/>
 * <delete-message xmlns='tok:chat-delete' type="chat" jid="user@chat.example" id="1a2b3c4d"/>
 * <p/>
 * where type is "chat" or "groupchat".
 */
public class DeleteMessageExtension implements ExtensionElement {

    public static enum Type {
        CHAT,
        GROUPCHAT
    }

    private Type type;
    private String jid;
    private String id;

    public DeleteMessageExtension(Type type, String jid, String id) {
        this.type = type;
        this.jid = jid;
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public String getJid() {
        return jid;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getNamespace() {
        return "tok:chat-delete";
    }

    @Override
    public String getElementName() {
        return "delete-message";
    }

    /**
     * The element is opened from getElementName and getNamespace, and any null field is left out
     * as an attribute. For example, CHAT, "a@host" and "42" give a delete-message element with
     * type chat, jid a@host and id 42, while a null id writes only type and jid.
     */
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("type", toTypeString(type));
        xml.optAttribute("jid", jid);
        xml.optAttribute("id", id);
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Maps the enum to its lowercase wire form, and null to null, so that optAttribute skips the
     * type attribute when no type was given.
     */
    private String toTypeString(Type type) {
        String typeString = null;
        if (type != null) {
            switch (type) {
                case CHAT:
                    typeString = "chat";
                    break;
                case GROUPCHAT:
                    typeString = "groupchat";
                    break;
            }
        }
        return typeString;
    }
}
