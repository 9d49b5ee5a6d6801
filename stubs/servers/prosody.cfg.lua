-- Local stand-in for the app's XMPP server: Prosody on 127.0.0.1 only. A template: start.sh writes
-- it to <run dir>/prosody.cfg.lua with @RUN@ (run dir) and @HERE@ (this folder) filled in.
run_as_root = true -- the CI machine runs everything as root
data_path = "@RUN@/data"
plugin_paths = { "@HERE@/plugins" }
log = { info = "@RUN@/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 15222 } -- STARTTLS
c2s_direct_tls_ports = { 15223 } -- TLS from the first byte (the app's SSL socket)
s2s_ports = { }
http_ports = { 15280 } -- only for mod_srd_push
http_interfaces = { "127.0.0.1" }
https_ports = { }
http_default_host = "localhost"

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "vcard"; "ping"; "lastactivity"; "smacks"; "offline";
	"privacy_lists_xep"; "http"; "srd_push";
}
modules_disabled = { "s2s" }
c2s_require_encryption = true
allow_registration = false
authentication = "internal_hashed"
password_hash = "SHA-256" -- SCRAM-SHA-256, the app's only mechanism
ssl = { key = "@RUN@/certs/localhost.key"; certificate = "@RUN@/certs/localhost.crt" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
	modules_enabled = { "srd_muc" }
	muc_tombstones = false -- a destroyed room is simply missing
	muc_room_default_persistent = true
	muc_room_default_members_only = true
	muc_room_default_allow_member_invites = true
	muc_room_default_history_length = 50
