-- Part of the chat server stand-in: on the MUC component, creates the VFC rooms its config lists
-- (toktv_rooms = { room = { name = "...", description = "...", cover = "<picture URL>" } }), public
-- and persistent; a room's cover is offered in its disco#info form as "toktv#cover_url".
local muc = module:depends("muc");
local covers = {};

module:hook("muc-disco#info", function (event)
	local cover = covers[event.room.jid];
	if cover then
		table.insert(event.form, { name = "toktv#cover_url", label = "Cover picture" });
		event.formdata["toktv#cover_url"] = cover;
	end
end);

for node, settings in pairs(module:get_option("toktv_rooms", {})) do
	local jid = node .. "@" .. module.host;
	local room = muc.get_room_from_jid(jid) or muc.create_room(jid);
	room:set_name(settings.name);
	room:set_description(settings.description);
	covers[jid] = settings.cover;
	room:set_public(true);
	room:set_persistent(true);
	room:save(true);
	module:log("info", "room %s ready", jid);
end
