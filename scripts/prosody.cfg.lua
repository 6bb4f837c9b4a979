-- Prosody for the app on this machine only: loopback, the virtual host chat.example (the
-- service name in res/values/settings.xml), in-band registration, plain auth without TLS.
-- Started by scripts/prosody.sh, which passes its folder (data, pid file, log) in
-- SOLVORA_PROSODY_DIR; without it the project's target/prosody is used.
local dir = ENV_SOLVORA_PROSODY_DIR
    or debug.getinfo(1, "S").source:match("^@(.*)/scripts/[^/]*$") .. "/target/prosody"

run_as_root = true
daemonize = false
data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { }
https_ports = { }

modules_enabled = {
    "roster"; "saslauth"; "disco"; "register"; "lastactivity"; "blocklist"; "ping";
    "presence"; "message"; "iq"; "offline"; "posix";
}
modules_disabled = { "s2s"; "tls" }

allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

VirtualHost "chat.example"
