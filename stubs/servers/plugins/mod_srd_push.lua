-- Local stand-in server (XMPP, loopback only): lets the local REST stand-in make the server send the
-- stanzas that the app receives from its backend. POST http://127.0.0.1:<http port>/srd_push with
-- one stanza as the body, e.g.
--   <message type="chat" from="alice@localhost" to="bob@localhost"><request xmlns="srd"><authkey/></request></message>
--   <message type="chat" from="alice@localhost" to="bob@localhost"><notify xmlns="srd"/></message>
-- "from" must be an account of this host. The stanza is routed like one sent by that account
-- (delivered, stored offline, or refused by the receiver's privacy list). Answers 202, else 400/403.
local xml = require "util.xml";
local jid = require "util.jid";
local usermanager = require "core.usermanager";

module:depends "http";
module:provides("http", {
	route = {
		["POST"] = function (event)
			local ip = event.request.ip or event.request.conn:ip();
			if ip ~= "127.0.0.1" and ip ~= "::1" then return 403; end
			local stanza = xml.parse(event.request.body or "");
			if not stanza then return 400; end
			stanza.attr.xmlns = nil; -- routed as a client stanza
			local node, host = jid.split(stanza.attr.from);
			if not (node and host == module.host and stanza.attr.to and usermanager.user_exists(node, host)) then return 400; end
			module:log("info", "pushing %s from %s to %s", stanza.name, stanza.attr.from, stanza.attr.to);
			module:send(stanza);
			return 202;
		end;
	};
});
