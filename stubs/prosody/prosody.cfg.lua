-- The XMPP server the app logs into: Debian's Prosody, domain "localhost", client port
-- 127.0.0.1:5222 (also .2 and .3, the other two server choices), no TLS, plain authentication. Data, pid and log go under target/prosody-data.
-- Every account is in the shared roster group "tutti" (mod_groups, subscription both ways): the registration
-- stand-in adds each new account to the groups file, reloads the module and pushes the newcomer to the
-- rosters of online members, all through the admin shell.

local data = CFG_CONFIGDIR .. "/../../target/prosody-data"

data_path = data
pidfile = data .. "/prosody.pid"
log = { info = data .. "/prosody.log" }
certificates = data

c2s_interfaces = { "127.0.0.1", "127.0.0.2", "127.0.0.3" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

modules_enabled = { "roster", "saslauth", "disco", "private", "vcard", "groups", "admin_shell" }
groups_file = data .. "/groups.txt"
modules_disabled = { "s2s" }

VirtualHost "localhost"
