-- Local stand-in server (XMPP, loopback only): what the app expects of its MUC service beyond stock
-- Prosody. Loaded on the MUC component. It
--  * names a missing room in the error text the app matches: "Conference room does not exist";
--  * answers <query xmlns="srd:muc:user:rooms"/> (to the MUC domain) with the rooms where the sender
--    has an affiliation: <item jid="room@muc" affiliation="owner|admin|member" subject="..."/>;
--  * answers <query xmlns="srd:muc:room:members"/> (to a room, for its members only) with
--    <query xmlns="srd:muc:room:members" subject="..."><item jid="user@host" affiliation="..."/>...;
--    (subject = the room's subject text, left out when the room has none);
--  * lets a member set its own affiliation to none (leaving a group), which stock MUC refuses;
--  * gives a <notify xmlns="srd"> notice (member added or removed, group deleted) to every member:
--    those in the room as any groupchat message, the others at their own address (kept offline
--    while they are), and takes one from a member who is not in the room (leaving or deleting
--    from the groups list);
--  * gives a chat marker (received, displayed) that an occupant sends to the nick of a member who
--    is not in the room to that member's account (a member's nick is its user name), so that the
--    sender of a group message learns of each member's delivery.
local st = require "util.stanza";
local jid = require "util.jid";
local muc = module:depends "muc";
local bare_sessions = prosody.bare_sessions;

local function subject(room) return select(2, room:get_subject()); end

module:hook("iq/bare", function (event)
	local stanza = event.stanza;
	if (stanza.attr.type == "get" or stanza.attr.type == "set") and not muc.get_room_from_jid(jid.bare(stanza.attr.to)) then
		event.origin.send(st.error_reply(stanza, "cancel", "item-not-found", "Conference room does not exist"));
		return true;
	end
end, 10);

module:hook("iq-get/host/srd:muc:user:rooms:query", function (event)
	local user = jid.bare(event.stanza.attr.from);
	local reply = st.reply(event.stanza):tag("query", { xmlns = "srd:muc:user:rooms" });
	for room in muc.all_rooms() do
		local affiliation = room:get_affiliation(user);
		if affiliation and affiliation ~= "outcast" then
			reply:tag("item", { jid = room.jid, affiliation = affiliation, subject = subject(room) }):up();
		end
	end
	event.origin.send(reply);
	return true;
end);

module:hook("iq-get/bare/srd:muc:room:members:query", function (event)
	local stanza = event.stanza;
	local room = muc.get_room_from_jid(jid.bare(stanza.attr.to));
	local own = room:get_affiliation(stanza.attr.from);
	if not own or own == "outcast" then
		event.origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	local reply = st.reply(stanza):tag("query", { xmlns = "srd:muc:room:members", subject = subject(room) });
	for member, affiliation in room:each_affiliation() do
		if affiliation ~= "outcast" then reply:tag("item", { jid = member, affiliation = affiliation }):up(); end
	end
	event.origin.send(reply);
	return true;
end);

module:hook("iq-set/bare/http://jabber.org/protocol/muc#admin:query", function (event)
	local stanza = event.stanza;
	local items, user = stanza.tags[1].tags, jid.bare(stanza.attr.from);
	local item = items[1];
	if #items ~= 1 or item.attr.affiliation ~= "none" or item.attr.role or jid.prep(item.attr.jid or "") ~= user then return; end
	local room = muc.get_room_from_jid(jid.bare(stanza.attr.to));
	if room:get_affiliation(user) ~= "member" then return; end -- owners and admins keep the stock rules
	room:set_affiliation(true, user, "none", item:get_child_text("reason"));
	event.origin.send(st.reply(stanza));
	return true;
end, 1);

module:hook("muc-occupant-groupchat", function (event)
	local room, stanza = event.room, event.stanza;
	local affiliation = room:get_affiliation(event.from);
	if event.occupant or not stanza:get_child("notify", "srd") or not affiliation or affiliation == "outcast" then return; end
	stanza.attr.from = room.jid;
	room:broadcast_message(stanza);
	return true;
end, 60);

module:hook("muc-broadcast-message", function (event)
	local room, stanza = event.room, event.stanza;
	if not stanza:get_child("notify", "srd") then return; end
	local present = {};
	for _, occupant in room:each_occupant() do present[occupant.bare_jid] = true; end
	for member, affiliation in room:each_affiliation() do
		if affiliation ~= "outcast" and not present[member] then
			local copy = st.clone(stanza);
			copy.attr.to = member;
			local node, host = jid.split(member);
			if bare_sessions[member] then
				for _, session in pairs(bare_sessions[member].sessions) do session.send(copy); end
			elseif prosody.hosts[host] then
				prosody.hosts[host].events.fire_event("message/offline/handle", { username = node, stanza = copy });
			end
		end
	end
end);

module:hook("message/full", function (event)
	local stanza = event.stanza;
	local room = muc.get_room_from_jid(jid.bare(stanza.attr.to));
	local from_nick = room and room:get_occupant_jid(stanza.attr.from);
	local nick = select(3, jid.split(stanza.attr.to));
	if stanza.attr.type == "groupchat" or stanza.attr.type == "error" or not stanza:get_child(nil, "urn:xmpp:chat-markers:0")
		or not from_nick or room:get_occupant_by_nick(stanza.attr.to) then return; end
	local member = jid.join(nick, jid.host(stanza.attr.from));
	local affiliation = room:get_affiliation(member);
	if not affiliation or affiliation == "outcast" then return; end
	local copy = st.clone(stanza);
	copy.attr.from, copy.attr.to = from_nick, member;
	module:send(copy);
	return true;
end, 10);
