/*
 * Checks the XML that ClearHistoryExtension and DeleteMessageExtension write. The element carries
 * the tok:chat-delete namespace, then the type in lower case, jid and id in that fixed order. Each
 * null argument drops its attribute entirely. The cases cover every field set, some fields null,
 * and all of them null, which leaves a bare self-closing element.
 */
package tv.tok.xmpp.chatdelete;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChatDeleteExtensionsTest {

    @Test
    public void clearHistoryWritesTypeAndJid() {
        assertEquals("<clear-history xmlns='tok:chat-delete' type='chat' jid='ann@chat.example'/>",
                new ClearHistoryExtension(ClearHistoryExtension.Type.CHAT, "ann@chat.example").toXML().toString());
        assertEquals("<clear-history xmlns='tok:chat-delete' type='groupchat' jid='room@conf.example'/>",
                new ClearHistoryExtension(ClearHistoryExtension.Type.GROUPCHAT, "room@conf.example").toXML().toString());
        assertEquals("<clear-history xmlns='tok:chat-delete'/>",
                new ClearHistoryExtension(null, null).toXML().toString());
    }

    @Test
    public void deleteMessageWritesTypeJidAndIdLeavingNullsOut() {
        assertEquals("<delete-message xmlns='tok:chat-delete' type='groupchat' jid='room@conf.example' id='1a2b'/>",
                new DeleteMessageExtension(DeleteMessageExtension.Type.GROUPCHAT, "room@conf.example", "1a2b").toXML().toString());
        // With jid null, id follows type directly, so no empty jid attribute is written.
        assertEquals("<delete-message xmlns='tok:chat-delete' type='chat' id='9'/>",
                new DeleteMessageExtension(DeleteMessageExtension.Type.CHAT, null, "9").toXML().toString());
        assertEquals("<delete-message xmlns='tok:chat-delete' jid='ann@chat.example'/>",
                new DeleteMessageExtension(null, "ann@chat.example", null).toXML().toString());
    }
}
