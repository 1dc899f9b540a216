/*
 * Describes and serializes a request to clear the chat history with one jid. A type and a jid are
 * given to the constructor, the getters expose them, and toXML writes them as attributes of an
 * empty clear-history element in the tok:chat-delete namespace.
 */
package tv.tok.xmpp.chatdelete;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Message extension of the form:
 * <p/>
 * <clear-history xmlns='tok:chat-delete' type="chat" jid="user@chat.example"/>
 * <p/>
 * where type is "chat" or "groupchat".
 */
public class ClearHistoryExtension implements ExtensionElement {

    public static enum Type {
        CHAT,
        GROUPCHAT
    }

    private Type type;
    private String jid;

    public ClearHistoryExtension(Type type, String jid) {
        this.type = type;
        this.jid = jid;
    }

    public Type getType() {
        return type;
    }

    public String getJid() {
        return jid;
    }

    @Override
    public String getNamespace() {
        return "tok:chat-delete";
    }

    @Override
    public String getElementName() {
        return "clear-history";
    }

    /**
     * XmlStringBuilder(this) opens the element using getElementName and getNamespace; optAttribute
     * leaves out any attribute whose value is null. For example, GROUPCHAT and "room@conf" give a
     * clear-history element with type groupchat and jid room@conf, while a null type drops the
     * type attribute.
     */
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("type", toTypeString(type));
        xml.optAttribute("jid", jid);
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Maps CHAT to "chat" and GROUPCHAT to "groupchat"; a null type gives null, which makes toXML
     * omit the attribute.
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
