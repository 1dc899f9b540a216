-- Part of the chat server stand-in: on the MUC component, creates the VFC rooms its config lists
-- (toktv_rooms = { room = { name = "...", description = "..." } }), public and persistent.
local muc = module:depends("muc");

for node, settings in pairs(module:get_option("toktv_rooms", {})) do
	local jid = node .. "@" .. module.host;
	local room = muc.get_room_from_jid(jid) or muc.create_room(jid);
	room:set_name(settings.name);
	room:set_description(settings.description);
	room:set_public(true);
	room:set_persistent(true);
	room:save(true);
	module:log("info", "room %s ready", jid);
end
