-- Stand-in for what only the product's own chat server did, as a Prosody module:
--  * email registration (tok:registration-email, before login): creates the account named by the
--    escaped address with a new password and returns both; a taken address is a conflict;
--  * password reset (tok:password-reset, before login): sets a new password and keeps it in the
--    "toktv_outbox" store, where the product's server would have mailed it;
--  * registration log (tok:registration-log, after login): records the privacy policy token.
local usermanager = require "core.usermanager";
local st = require "util.stanza";
local jid = require "util.jid";
local uuid = require "util.uuid";

local host = module.host;
local accounts = module:open_store("toktv_accounts");
local outbox = module:open_store("toktv_outbox");
local registrations = module:open_store("toktv_registration_log");

local function new_password()
	return (uuid.generate():gsub("-", "")):sub(1, 16);
end

module:hook("stanza/iq/tok:registration-email:register", function (event)
	local session, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "set" then return; end
	local email = stanza.tags[1].attr.email;
	email = email and email:lower();
	if not email or not email:match("^[^@%s]+@[^@%s]+%.[^@%s]+$") then
		session.send(st.error_reply(stanza, "modify", "bad-request", "invalid email address"));
		return true;
	end
	local username = jid.escape(email);
	if usermanager.user_exists(username, host) then
		session.send(st.error_reply(stanza, "cancel", "conflict", "email already registered"));
		return true;
	end
	local password = new_password();
	local ok, err = usermanager.create_user(username, password, host);
	if not ok then
		session.send(st.error_reply(stanza, "wait", "internal-server-error", err));
		return true;
	end
	local query = stanza.tags[1];
	accounts:set(username, { email = email, first_name = query.attr["first-name"],
		last_name = query.attr["last-name"], created = os.time() });
	module:log("info", "registered %s", username);
	session.send(st.reply(stanza):tag("register", { xmlns = "tok:registration-email" })
		:text_tag("username", username):text_tag("password", password));
	return true;
end);

module:hook("stanza/iq/tok:password-reset:reset", function (event)
	local session, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "set" then return; end
	local username = stanza.tags[1].attr.username;
	if not username or not usermanager.user_exists(username, host) then
		session.send(st.error_reply(stanza, "cancel", "item-not-found"));
		return true;
	end
	local password = new_password();
	usermanager.set_password(username, password, host);
	outbox:set(username, { password = password, sent = os.time() });
	module:log("info", "password of %s reset, new one in the outbox", username);
	session.send(st.reply(stanza));
	return true;
end);

module:hook("iq-set/self/tok:registration-log:log", function (event)
	local session, stanza = event.origin, event.stanza;
	registrations:set(session.username, { privacy = stanza.tags[1].attr.privacy, logged = os.time() });
	session.send(st.reply(stanza));
	return true;
end);
